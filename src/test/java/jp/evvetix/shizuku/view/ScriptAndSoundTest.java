/*
 * Tests a script article and the sound effects around it, with SoundPool shadowed so each asset
 * sound has a distinct id and every play is logged in order. Tapping the script row plays the
 * select sound. The article's script then shows a toast and builds one button in flSelectBtn.
 * Clicking that button plays the choice sound, removes the button and posts the answer, which ends
 * up in posts.txt under Host.CONTENT. Broken scripts are then fed to doScript directly to show the
 * engine keeps running.
 */
package jp.evvetix.shizuku.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.AssetFileDescriptor;
import android.media.SoundPool;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.io.File;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;

import jp.evvetix.shizuku.Host;
import jp.evvetix.shizuku.R;
import jp.evvetix.shizuku.article.ArticleView;

/** Script article and the select / choice sounds. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScriptAndSoundTest.Pool.class)
public class ScriptAndSoundTest {
	/** Robolectric gives every asset sound id 0: here a sound's id is its offset in the apk, and plays are recorded. */
	@Implements(SoundPool.class)
	public static class Pool extends ShadowSoundPool {
		/**
		 * Static so it is shared across shadow instances; setUp clears it before each test.
		 */
		static final List<Integer> played = new ArrayList<>();

		@Implementation
		protected int load(AssetFileDescriptor afd, int priority) {
			// Assets sit at different offsets inside the apk, so the offset serves as an id that
			// sound() can compute too.
			return (int) afd.getStartOffset();
		}

		@Implementation
		protected int play(int id, float left, float right, int priority, int loop, float rate) {
			played.add(id);
			// Returns a nonzero stream id, so the play counts as started.
			return 1;
		}
	}

	@Before
	public void setUp() throws Exception {
		Host.startServer();
		Pool.played.clear();
	}

	@After
	public void tearDown() {
		Host.stopServer();
	}

	static int sound(MainActivity a, String asset) throws Exception {
		try (AssetFileDescriptor afd = a.getAssets().openFd(asset)) {
			return (int) afd.getStartOffset();
		}
	}

	/**
	 * Returns the position rather than the row, and fails the test at once when no row has the
	 * title.
	 */
	static int row(ListView list, String title) {
		for (int i = 0; i < list.getCount(); i++) {
			if (((ArticleView) list.getItemAtPosition(i)).getTITLE().equals(title)) return i;
		}
		throw new AssertionError(title);
	}

	@Test
	public void scriptArticleReachesTheAppAndErrorsKeepItRunning() throws Exception {
		MainActivity a = Host.launch();
		ListView list = (ListView) a.findViewById(R.id.list);
		LinearLayout buttons = (LinearLayout) a.findViewById(R.id.flSelectBtn);
		int i = row(list, "スクリプトの記事");
		list.performItemClick(null, i, i);
		int select = sound(a, "se/article.mp3"), choice = sound(a, "se/choices.mp3");
		// Only the select sound has played by now; the choice sound waits for the button click.
		assertEquals(Arrays.asList(select), Pool.played);

		// 1003.lua: alert, addButton("こたえる", 1), onClick_1 posts
		Host.waitUntil(() -> buttons.getChildCount() == 1);
		assertEquals("今日のクイズです", ShadowToast.getTextOfLatestToast());
		((FrameLayout) buttons.getChildAt(0)).getChildAt(0).performClick();
		// The click removes the button and plays the choice sound after the select sound.
		assertEquals(0, buttons.getChildCount());
		assertEquals(Arrays.asList(select, choice), Pool.played);
		File posts = new File(Host.CONTENT, "posts.txt");
		Host.waitUntil(posts::exists);
		// The body arrives URL-encoded, so it is decoded before checking for the chosen value, its
		// label and the article id.
		String body = URLDecoder.decode(new String(Files.readAllBytes(posts.toPath()), "UTF-8"), "UTF-8");
		assertTrue(body, body.contains("data=1 : こたえる") && body.contains("articleID=1003"));

		// no code, a syntax error, a Lua error and a Java exception in a call are logged; the script engine still runs
		a.articleMgr.doScript(null);
		a.articleMgr.doScript("articleMgr:alert(".getBytes("UTF-8"));
		a.articleMgr.doScript("error('x')".getBytes("UTF-8"));
		a.articleMgr.doScript("articleMgr:openURL(nil)".getBytes("UTF-8"));
		a.articleMgr.doScript("articleMgr:alert('まだ動く')".getBytes("UTF-8"));
		// The last script can only show its toast if the engine survived the four failures before
		// it, so waiting for that toast proves it did.
		Host.waitUntil(() -> "まだ動く".equals(ShadowToast.getTextOfLatestToast()));
	}
}
