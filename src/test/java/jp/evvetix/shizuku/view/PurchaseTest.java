/*
 * Runs the main activity against an in-process billing store bound for the store's BIND action,
 * and follows the money-related flows. These cover ads and analytics at launch, buying one month
 * from a paid row, restoring owned months from settings, and how pause and resume handle motions,
 * sensors and the ad. The purchase and settings screens are built from the intent the main
 * activity started, and they signal success by setting the static MainActivity.reset and
 * finishing. The next resume of the main activity then reloads the article list with new row
 * objects.
 */
package jp.evvetix.shizuku.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.android.vending.billing.StandInBillingService;
import com.google.ads.AdView;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.io.File;
import java.util.Calendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

import jp.evvetix.shizuku.Host;
import jp.evvetix.shizuku.R;
import jp.evvetix.shizuku.SaveDataManager;
import jp.evvetix.shizuku.article.ArticleView;
import jp.evvetix.shizuku.live2d.motion.LAppAnimation;

/** Ads and analytics by subscription, buying a month, restoring purchases, pause/resume. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PurchaseTest.AnyServiceIntent.class)
public class PurchaseTest {
	/** A device with targetSdk < 21 binds the store's implicit intent. */
	@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
	public static class AnyServiceIntent extends ShadowContextImpl {
		/**
		 * Robolectric otherwise rejects an implicit service intent; doing nothing here lets the
		 * billing bind go through.
		 */
		@Implementation
		protected void validateServiceIntent(Intent service) {
			// allowed, as on such a device
		}
	}

	static final String PAID = "購読者向けの記事"; // 1004, 2026/09
	StandInBillingService store = new StandInBillingService();
	Instrumentation in = ShadowInstrumentation.getInstrumentation();
	SharedPreferences sp = RuntimeEnvironment.getApplication().getSharedPreferences("info", Context.MODE_PRIVATE);

	@Before
	public void setUp() throws Exception {
		Host.startServer();
		// Binding the billing action resolves to store, so the app talks to this object directly.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.android.vending.billing.InAppBillingService.BIND"),
				new ComponentName("com.android.vending", "Billing"), store);
		// as on a device, unbinding does not call onServiceDisconnected
		shadowOf(RuntimeEnvironment.getApplication()).setUnbindServiceCallsOnServiceDisconnected(false);
	}

	@After
	public void tearDown() {
		Host.stopServer();
		// reset is static and set by a successful buy or restore, so it is cleared to keep later
		// tests from starting with it set.
		MainActivity.reset = false;
	}

	/**
	 * Finds the row by title among the adapter's items, or returns null. Tests later compare the
	 * returned object by identity to tell a reloaded list from the old one.
	 */
	static ArticleView row(ListView list, String title) {
		for (int i = 0; i < list.getCount(); i++) {
			if (((ArticleView) list.getItemAtPosition(i)).getTITLE().equals(title)) return (ArticleView) list.getItemAtPosition(i);
		}
		return null;
	}

	/**
	 * Clicks every position holding this exact row object, matched by reference rather than by
	 * title.
	 */
	static void tap(ListView list, ArticleView row) {
		for (int i = 0; i < list.getCount(); i++) {
			if (list.getItemAtPosition(i) == row) list.performItemClick(null, i, i);
		}
	}

	/**
	 * Counts the sensor listeners registered with the app's SensorManager; the tests expect 1
	 * while active and 0 while paused.
	 */
	static int listeners() {
		return shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE)).getListeners().size();
	}

	@Test
	public void adAndAnalyticsOnlyWithoutARecentSubscription() {
		// The tracker is a process-wide singleton, so its session is stopped first to see whether
		// this launch starts one.
		GoogleAnalyticsTracker.getInstance().stopSession();
		MainActivity a = Host.launch();
		assertTrue(((FrameLayout) a.findViewById(R.id.fl_admob)).getChildAt(0) instanceof AdView);
		assertTrue(GoogleAnalyticsTracker.getInstance().isSessionRunning());

		Calendar last = Calendar.getInstance();
		last.add(Calendar.MONTH, -1);
		// A subscription for last month counts as recent: the next launch adds no ad view to
		// fl_admob, but the analytics session still starts.
		SaveDataManager.setSubscription(sp, last.get(Calendar.YEAR), last.get(Calendar.MONTH) + 1, true);
		GoogleAnalyticsTracker.getInstance().stopSession();
		MainActivity b = Host.launch();
		assertEquals(0, ((FrameLayout) b.findViewById(R.id.fl_admob)).getChildCount());
		assertTrue(GoogleAnalyticsTracker.getInstance().isSessionRunning());
	}

	@Test
	public void buyAMonthThenPauseAndResumeReloadTheList() {
		MainActivity a = Host.launch();
		ListView list = (ListView) a.findViewById(R.id.list);
		ArticleView paid = row(list, PAID);
		// A month image marks the row as unbought; tapping it opens PurchaseActivity with that
		// article's year and month instead of playing it.
		assertNotNull(paid.getMonthImage());
		tap(list, paid);
		Intent buy = shadowOf(a).getNextStartedActivity();
		assertEquals(PurchaseActivity.class.getName(), buy.getComponent().getClassName());
		assertEquals(2026, buy.getIntExtra("YEAR", 0));
		assertEquals(9, buy.getIntExtra("MONTH", 0));

		// the store as it stands sells nothing
		PurchaseActivity p = Robolectric.buildActivity(PurchaseActivity.class, buy).setup().get();
		p.findViewById(R.id.buy).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// A failed buy shows a toast, saves no month, leaves reset false and keeps the purchase
		// screen open.
		assertEquals("購入が完了しませんでした", ShadowToast.getTextOfLatestToast());
		assertFalse(SaveDataManager.isSubscription(sp, 2026, 9) || MainActivity.reset || p.isFinishing());

		// back without buying: pause stops animation, voice and motions and hides the ad; resume shows it 500 ms later
		a.live2DMgr.getAnimation().stopMainMotion();
		a.live2DMgr.getAnimation().welcomeMotion();
		shadowOf(Looper.getMainLooper()).idle();
		// A playing voice, an unfinished motion and one sensor listener are the state that pause
		// has to undo.
		assertTrue(a.live2DMgr.isPlay() && !LAppAnimation.mainMotionMgr.isFinished() && listeners() == 1);
		in.callActivityOnPause(a);
		assertFalse(a.live2DMgr.isPlay() || !LAppAnimation.mainMotionMgr.isFinished() || listeners() != 0);
		assertEquals(View.INVISIBLE, a.adView.getVisibility());
		in.callActivityOnResume(a);
		assertEquals(View.INVISIBLE, a.adView.getVisibility());
		Host.waitUntil(() -> a.adView.getVisibility() == View.VISIBLE);
		assertEquals(1, listeners());
		// Without a purchase, resume keeps the very same row object, so the list was not rebuilt.
		assertSame(paid, row(list, PAID));

		// From here the store completes sales, so the same click now succeeds.
		store.setSelling(true);
		p.findViewById(R.id.buy).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(SaveDataManager.isSubscription(sp, 2026, 9) && MainActivity.reset && p.isFinishing());

		// back after the purchase: the list reloads and the row plays
		in.callActivityOnPause(a);
		in.callActivityOnResume(a);
		// The reload shows as a new row object for the same title, and that new row carries no
		// month image.
		Host.waitUntil(() -> row(list, PAID) != null && row(list, PAID) != paid);
		assertNull(row(list, PAID).getMonthImage());
		tap(list, row(list, PAID));
		// A bought row starts no activity; playing it writes the article's .mtn file under the
		// app's data directory.
		assertNull(shadowOf(a).getNextStartedActivity());
		Host.waitUntil(() -> new File("/data/data/jp.evvetix.shizuku/articles/1004.mtn").exists());
	}

	@Test
	public void restoreSavesEachOwnedMonth() {
		MainActivity a = Host.launch();
		ListView list = (ListView) a.findViewById(R.id.list);
		ArticleView paid = row(list, PAID);
		a.findViewById(R.id.gear).performClick();
		Intent settings = shadowOf(a).getNextStartedActivity();
		// Both months are owned in the store before the settings screen is built, so the restore
		// finds them.
		store.addOwned("jp.evvetix.shizuku.2026.09");
		store.addOwned("jp.evvetix.shizuku.2025.12");
		SettingActivity s = Robolectric.buildActivity(SettingActivity.class, settings).setup().get();
		// The click on many runs the restore: each owned product id ending in year.month is saved
		// as that subscription month, then the screen finishes with reset set.
		s.findViewById(R.id.many).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("リストア完了", ShadowToast.getTextOfLatestToast());
		assertTrue(SaveDataManager.isSubscription(sp, 2026, 9) && SaveDataManager.isSubscription(sp, 2025, 12));
		assertTrue(MainActivity.reset && s.isFinishing());

		in.callActivityOnPause(a);
		in.callActivityOnResume(a);
		// As after a buy, the resume that follows a restore rebuilds the list and drops the month
		// image.
		Host.waitUntil(() -> row(list, PAID) != null && row(list, PAID) != paid);
		assertNull(row(list, PAID).getMonthImage());
	}
}
