/*
 * Drives the real MainActivity against the stub content server and checks what a user sees: list
 * rows, dot and month images, the voice the character plays, opened URLs and saved state. Each
 * test starts a fresh copy of the server content. Before starting the app, a test may seed the
 * same preferences and article folder the app uses; launch wipes the data folder, while start
 * keeps it. Private state is read by reflection, and every wait goes through Host.waitUntil so
 * background loading can finish.
 */
package jp.evvetix.shizuku.article;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.Locale;
import java.util.Objects;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import jp.evvetix.shizuku.Consts;
import jp.evvetix.shizuku.Host;
import jp.evvetix.shizuku.R;
import jp.evvetix.shizuku.SaveDataManager;
import jp.evvetix.shizuku.live2d.view.LAppRenderer;
import jp.evvetix.shizuku.util.UtCalendar;
import jp.evvetix.shizuku.util.Util;
import jp.evvetix.shizuku.view.MainActivity;

/** Start, the list, playing articles, choices, back numbers, reload, home page and share, through MainActivity against the content server. */
@RunWith(RobolectricTestRunner.class)
public class ArticleJobsTest {
	/**
	 * Article files live here: the voice under the bare id and the motion under the id plus .mtn.
	 */
	static final String DIR = Consts.DEFAULT_FILE + "/articles/";
	/**
	 * Read when the instance is created, so tearDown can undo a Locale change made during a test.
	 */
	final Locale locale = Locale.getDefault();

	@Before
	public void setUp() throws Exception {
		Host.startServer();
	}

	@After
	public void tearDown() {
		Host.stopServer();
		Locale.setDefault(locale);
	}

	static SharedPreferences prefs(String name) {
		// The application's own preferences, so values written here are what the app reads when it
		// starts.
		return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	static ArticleListManager mgr(MainActivity a) {
		return ReflectionHelpers.getField(a, "articleMgr");
	}

	/** the voice the main motion was started with (LAppAnimation keeps it as the motion's name) */
	static String motion(MainActivity a) {
		// Objects.toString turns a motion not yet set into an empty string, so startsWith checks
		// never see null.
		return Objects.toString(ReflectionHelpers.getField(mgr(a).live2DMgr.getAnimation(), "live2DAppMotionFileName"), "");
	}

	static ListView list(MainActivity a) {
		return (ListView) a.findViewById(R.id.list);
	}

	static ArticleView row(MainActivity a, int i) {
		return (ArticleView) list(a).getItemAtPosition(i);
	}

	/** the drawable a list image was decoded from ("" for none) */
	static String img(Bitmap b) {
		// A decoded drawable's shadow description ends with its resource name; stripping the
		// prefix leaves names such as dot_blue.
		return b == null ? "" : shadowOf(b).getDescription().replace("Bitmap for resource:jp.evvetix.shizuku:drawable/", "");
	}

	static int pos(MainActivity a, String id) {
		// Assumes list positions match articleList indexes, which tap relies on; an unknown id
		// fails the test with that id as the message.
		for (int i = 0; i < mgr(a).articleList.size(); i++) {
			if (mgr(a).articleList.get(i).id.equals(id)) return i;
		}
		throw new AssertionError(id);
	}

	/** taps the article's row */
	static void tap(MainActivity a, String id) {
		int i = pos(a, id);
		// No row view is needed; the position and the id are both the index.
		list(a).performItemClick(null, i, i);
	}

	static String opened(MainActivity a) {
		// Consumes the next started activity, so each opened URL is checked once and later calls
		// see only newer ones.
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		return i.getData().toString();
	}

	static String read(File f) {
		try {
			// Wrapped as an unchecked exception so it can be used inside waitUntil lambdas, which
			// cannot throw checked exceptions.
			return new String(Files.readAllBytes(f.toPath()), "UTF-8");
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	static void offline() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, WebAccess.isConnected returns false.
		shadowOf(cm).setActiveNetworkInfo(null);
	}

	// ID issued, boot from BOOT_URL, list rules as shown, welcome motion, home page
	@Test
	public void startOnlineShowsListAndHomePage() {
		// Seeds a cache mark for 1001 before start; that article is row 1, which is expected to
		// have dot_green.
		SaveDataManager.setCache(prefs("cache"), "1001", true);
		MainActivity a = Host.launch();
		assertNotEquals(0, SaveDataManager.getUserID(prefs("info")));
		assertEquals(1, ((ViewGroup) a.findViewById(R.id.ainLayout)).getChildCount());
		Host.waitUntil(() -> motion(a).startsWith("live2d_motion/welcome/"));

		String[] titles = { "お知らせ", "ボイスだけの記事", "モーション付きの記事", "スクリプトの記事", "選択肢の記事",
				"購読者向けの記事", "10月号" };
		// Parallel to titles; an empty string means no image, since img maps null to "".
		String[] dots = { "dot_blue", "dot_green", "dot_blue", "dot_blue", "dot_blue", "dot_rock", "" };
		String[] months = { "", "", "", "", "", "koudoku_09", "back_log" };
		assertEquals(titles.length, list(a).getCount());
		for (int i = 0; i < titles.length; i++) {
			assertEquals(titles[i], row(a, i).getTITLE());
			assertEquals(titles[i], dots[i], img(row(a, i).getDotImage()));
			assertEquals(titles[i], months[i], img(row(a, i).getMonthImage()));
		}
		assertEquals(Article.ARTICLE_TYPE_NORMAL, mgr(a).articleList.get(0).type);
		// The date is shown without the year.
		assertEquals("12/10 12:00", row(a, 0).getDATE());
		assertTrue(row(a, 6).isBackLog());

		a.findViewById(R.id.web).performClick();
		assertEquals("http://www.talkapp.example/", opened(a));
	}

	// subscribed this month -> BOOT_SPECIAL_URL; the article folder trimmed to the limit (1 MB)
	@Test
	public void subscribedStartUsesSpecialBootAndTrimsCache() throws Exception {
		// Subscribed for the current month, read from UtCalendar so the test does not depend on
		// when it runs.
		SaveDataManager.setSubscription(prefs("info"), UtCalendar.getYear(), UtCalendar.getMonth(), true);
		SaveDataManager.setCache(prefs("cache"), "1002", true);
		Util.deleteFile(new File(Consts.DEFAULT_FILE));
		File big = new File(DIR + "big");
		big.getParentFile().mkdirs();
		// 2,000,000 bytes is above the 1 MB limit; start rather than launch keeps this file in
		// place.
		Files.write(big.toPath(), new byte[2000000]);
		MainActivity a = Host.start();
		assertFalse(big.exists());
		// Trimming removes article files and also clears their cache marks.
		assertFalse(SaveDataManager.isCache(prefs("cache"), "1002"));
		a.findViewById(R.id.web).performClick();
		assertEquals("http://www.talkapp.example/member/", opened(a));
	}

	// a free type-2 article from the res server that has it (fallback), cached, read; share
	@Test
	public void playArticleThenShare() {
		SaveDataManager.setSubscription(prefs("info"), 2026, 9, true);
		MainActivity a = Host.launch();
		ServerInfo si = ReflectionHelpers.getField(mgr(a), "serverInfo");
		// Server order comes from the loaded ServerInfo, so the test reads it instead of assuming
		// which server is second.
		String second = si.resServers.get(1);
		// 1002 is only on res-b, 1004 only on res-a: play the one on the second server
		String id = second.contains("res-b") ? "1002" : "1004";
		assertNull(row(a, pos(a, "1004")).getMonthImage());
		tap(a, id);
		// A name starting with http means the voice plays from the server URL, not from a local
		// file.
		Host.waitUntil(() -> motion(a).startsWith("http"));
		assertEquals(second + "/articles/" + id + ".mp3", motion(a));
		assertTrue(new File(DIR + id + ".mtn").exists());
		Host.waitUntil(() -> SaveDataManager.isAreadyRead(prefs("info"), id));
		assertTrue(SaveDataManager.isCache(prefs("cache"), id));
		// Once the article is read, its row has no dot image.
		assertNull(row(a, pos(a, id)).getDotImage());

		// The share text is in Japanese; tearDown restores the default locale.
		Locale.setDefault(Locale.JAPAN);
		a.findViewById(R.id.twitter).performClick();
		String title = mgr(a).articleList.get(pos(a, id)).title;
		assertEquals("http://twitter.com/intent/tweet?text=%23shizuku_no_jikan「" + title + "」について", opened(a));

		// no res server answers: an uncached article gives the error motion
		Host.stopServer();
		// The server is now cleared, so the stopServer call in tearDown does nothing.
		String other = id.equals("1002") ? "1004" : "1002";
		tap(a, other);
		Host.waitUntil(() -> motion(a).startsWith("live2d_motion/error/"));
	}

	// offline start from the cached index; a cached article plays from its file, others error
	@Test
	public void offlineStartAndPlay() throws Exception {
		Util.deleteFile(new File(Consts.DEFAULT_FILE));
		new File(DIR).mkdirs();
		// Only the index and 1002's motion and voice are present; the voice sits under the bare
		// id, where the app keeps it.
		Files.copy(new File(Host.CONTENT, "info.example/index.json").toPath(), new File(Consts.INDEX_FILE).toPath());
		Files.copy(new File(Host.CONTENT, "res-b.example/articles/1002.mtn").toPath(), new File(DIR + "1002.mtn").toPath());
		Files.copy(new File(Host.CONTENT, "res-b.example/articles/1002.mp3").toPath(), new File(DIR + "1002").toPath());
		SaveDataManager.setCache(prefs("cache"), "1002", true);
		offline();
		MainActivity a = Host.start();
		// Start cannot reach the servers and plays the error motion, yet the list is built from
		// the cached index.
		Host.waitUntil(() -> motion(a).startsWith("live2d_motion/error/"));
		// Offline, the script article and the back number row are absent.
		String[] titles = { "お知らせ", "ボイスだけの記事", "モーション付きの記事", "選択肢の記事", "購読者向けの記事" };
		// Red marks articles with no cached copy; only the seeded 1002 is green.
		String[] dots = { "dot_red", "dot_red", "dot_green", "dot_red", "dot_red" };
		assertEquals(titles.length, list(a).getCount());
		for (int i = 0; i < titles.length; i++) {
			assertEquals(titles[i], row(a, i).getTITLE());
			assertEquals(titles[i], dots[i], img(row(a, i).getDotImage()));
		}

		tap(a, "1002");
		// The cached article plays from its local file path, not a URL.
		Host.waitUntil(() -> (DIR + "1002").equals(motion(a)));
	}

	// one button per choice; a choice with a URL opens it, another posts and plays <id>_001;
	// during auto-play with "skip choices" no buttons
	@Test
	public void choiceArticle() throws Exception {
		MainActivity a = Host.launch();
		ViewGroup buttons = (ViewGroup) a.findViewById(R.id.flSelectBtn);
		tap(a, "1005");
		// One button per choice, each a group whose first child is the clickable view.
		Host.waitUntil(() -> buttons.getChildCount() == 2);
		((ViewGroup) buttons.getChildAt(1)).getChildAt(0).performClick();
		assertEquals("http://www.talkapp.example/special", opened(a));
		// Choosing clears the buttons.
		assertEquals(0, buttons.getChildCount());

		tap(a, "1005");
		Host.waitUntil(() -> buttons.getChildCount() == 2);
		((ViewGroup) buttons.getChildAt(0)).getChildAt(0).performClick();
		Host.waitUntil(() -> motion(a).endsWith("/articles/1005_001.mp3"));
		// This choice opens nothing; it plays a voice and posts.
		assertNull(shadowOf(a).getNextStartedActivity());
		// The server records posts in posts.txt; the form value is the URL-encoded choice number
		// and label.
		String data = "data=" + URLEncoder.encode("1 : もっと聞く", "UTF-8");
		File posts = new File(Host.CONTENT, "posts.txt");
		Host.waitUntil(() -> posts.exists() && read(posts).contains(data) && read(posts).contains("articleID=1005"));
		Host.waitUntil(() -> SaveDataManager.isAreadyRead(prefs("info"), "1005"));
		// the choice's voice is kept beside the article's, not over it
		Host.waitUntil(() -> new File(DIR + "1005_001").exists());

		SaveDataManager.setAreadyRead(prefs("info"), "1005", false);
		// Both the saved flag and the in-memory flag are reset, so auto-play treats 1005 as
		// unread.
		mgr(a).articleList.get(pos(a, "1005")).isRead = false;
		SaveDataManager.setSelectSkip(prefs("info"), true);
		LAppRenderer.flgAutoPlay = false;
		// With skip on, the choice article plays through auto-play and no buttons are shown.
		assertTrue(mgr(a).startAutoPlay());
		Host.waitUntil(() -> SaveDataManager.isAreadyRead(prefs("info"), "1005"));
		assertEquals(0, buttons.getChildCount());
	}

	// back number list, slides back in; reload fetches the index again; offline keeps the list
	@Test
	public void backNumberAndReload() throws Exception {
		MainActivity a = Host.launch();
		tap(a, "1007");
		// Checked at once, before loading finishes: a wait_ motion plays while the back number
		// loads.
		assertTrue(motion(a), motion(a).startsWith("wait_"));
		// enableTouch coming back on marks the end of loading.
		Host.waitUntil(() -> list(a).getCount() == 2 && a.enableTouch);
		assertEquals(View.VISIBLE, list(a).getVisibility());
		assertEquals("10月のボイス", row(a, 0).getTITLE());
		assertEquals("dot_rock", img(row(a, 1).getDotImage()));
		assertEquals("koudoku_10", img(row(a, 1).getMonthImage()));

		File index = new File(Host.CONTENT, "info.example/index.json");
		String json = new String(Files.readAllBytes(index.toPath()), "UTF-8");
		// Editing the server's index shows that reload fetches it again: 1001 becomes 1011 at row
		// 1.
		Files.write(index.toPath(), json.replace("\"1001\"", "\"1011\"").getBytes("UTF-8"));
		a.findViewById(R.id.renew).performClick();
		Host.waitUntil(() -> list(a).getCount() == 7 && a.enableTouch);
		assertEquals("1011", mgr(a).articleList.get(1).id);

		a.findViewById(R.id.renew).performClick();
		// The network is removed right after the click; the reload fails, plays the error motion
		// and keeps the seven rows.
		offline();
		Host.waitUntil(() -> a.enableTouch);
		assertTrue(motion(a), motion(a).startsWith("live2d_motion/error/"));
		assertEquals(7, list(a).getCount());
	}
}
