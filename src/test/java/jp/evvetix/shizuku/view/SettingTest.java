package jp.evvetix.shizuku.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.io.File;
import java.io.RandomAccessFile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import jp.evvetix.shizuku.Consts;
import jp.evvetix.shizuku.Host;
import jp.evvetix.shizuku.R;
import jp.evvetix.shizuku.SaveDataManager;
import jp.evvetix.shizuku.util.Util;

/** Settings and the cache limit they set, applied at start. */
@RunWith(RobolectricTestRunner.class)
public class SettingTest {
	static final File ARTICLES = new File("/data/data/jp.evvetix.shizuku/articles");
	SharedPreferences sp = RuntimeEnvironment.getApplication().getSharedPreferences("info", Context.MODE_PRIVATE);
	SharedPreferences cache = RuntimeEnvironment.getApplication().getSharedPreferences("cache", Context.MODE_PRIVATE);

	@Before
	public void setUp() throws Exception {
		Host.startServer();
	}

	@After
	public void tearDown() {
		Host.stopServer();
		Consts.isDebugMode = false;
	}

	static SettingActivity open(Intent intent) {
		return Robolectric.buildActivity(SettingActivity.class, intent).setup().get();
	}

	static String limit(SettingActivity s) {
		return ((TextView) s.findViewById(R.id.txt_limited)).getText().toString();
	}

	@Test
	public void settingsAreSavedAndReopenedAndTheMenuDeletesTheCache() throws Exception {
		MainActivity a = Host.launch();
		a.findViewById(R.id.gear).performClick();
		Intent intent = shadowOf(a).getNextStartedActivity();
		assertEquals(SettingActivity.class.getName(), intent.getComponent().getClassName());

		SettingActivity s = open(intent);
		assertEquals("1.0", ((TextView) s.findViewById(R.id.packageInfo)).getText().toString());
		assertEquals("1MB", limit(s));
		s.findViewById(R.id.choices).performClick();
		s.findViewById(R.id.autoCache).performClick();
		((SeekBar) s.findViewById(R.id.limit)).setProgress(6);
		assertEquals("制限しない", limit(s));
		s.findViewById(R.id.saveButton).performClick();
		assertTrue(s.isFinishing());

		// reopened: the saved values; saving without moving the seek bar keeps the limit
		s = open(intent);
		assertTrue(((ToggleButton) s.findViewById(R.id.choices)).isChecked() && ((ToggleButton) s.findViewById(R.id.autoCache)).isChecked());
		assertEquals(6, ((SeekBar) s.findViewById(R.id.limit)).getProgress());
		assertEquals("制限しない", limit(s));
		s.findViewById(R.id.saveButton).performClick();
		assertTrue(SaveDataManager.isSelectSkip(sp) && SaveDataManager.isCacheOnStarted(sp));
		assertEquals(6, SaveDataManager.getCacheSize(sp));

		s = open(intent);
		s.findViewById(R.id.debugButton).performClick();
		assertTrue(Consts.isDebugMode);
		s.findViewById(R.id.debugButton).performClick();
		assertFalse(Consts.isDebugMode);

		// menu delete: cached files and cache flags go
		ARTICLES.mkdirs();
		new File(ARTICLES, "1001").createNewFile();
		SaveDataManager.setCache(cache, "1001", true);
		shadowOf(s).clickMenuItem(R.id.menu_delete);
		assertFalse(ARTICLES.exists() || SaveDataManager.isCache(cache, "1001"));

		// the layout's back button
		((ViewGroup) ((ViewGroup) s.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0).performClick();
		assertTrue(s.isFinishing());
	}

	/** Three 400,000-byte files against step 1 (1MB): one is deleted; against step 6 (no limit): none. */
	@Test
	public void startTrimsTheCacheToTheLimitUnlessUnlimited() throws Exception {
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		for (int step : new int[] { 1, 6 }) {
			Util.deleteFile(ARTICLES);
			ARTICLES.mkdirs();
			for (String id : new String[] { "1001", "1002", "1005" }) {
				try (RandomAccessFile f = new RandomAccessFile(new File(ARTICLES, id), "rw")) {
					f.setLength(400000);
				}
			}
			SaveDataManager.setCache(cache, "1001", true);
			SaveDataManager.setCacheSize(sp, step);
			Robolectric.buildActivity(MainActivity.class).setup();
			assertEquals(step == 1 ? 800000 : 1200000, Util.getFileSize(ARTICLES));
			assertEquals(step != 1, SaveDataManager.isCache(cache, "1001"));
		}
	}
}
