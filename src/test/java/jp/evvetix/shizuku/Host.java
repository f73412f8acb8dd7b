/*
 * Test fixture shared by the Robolectric tests. startServer copies stubs/content into
 * target/content and serves it, launch and start bring up MainActivity, and waitUntil drives the
 * main looper until a condition holds. Static Live2D state is reset on every start because it
 * survives between tests in the same JVM.
 */
package jp.evvetix.shizuku;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;

import jp.evvetix.shizuku.live2d.motion.LAppAnimation;
import jp.evvetix.shizuku.live2d.view.LAppRenderer;
import jp.evvetix.shizuku.stubs.ContentServer;
import jp.evvetix.shizuku.util.Util;
import jp.evvetix.shizuku.view.MainActivity;

/** The device's part under Robolectric: the content server on a copy of stubs/content, media info, the app's files. */
public class Host {
	public static final File CONTENT = new File("target/content");
	static ContentServer server;

	public static void startServer() throws Exception {
		Util.deleteFile(CONTENT);
		Path from = new File("stubs/content").toPath();
		// Files.walk lists a folder before its contents, so each directory exists before files are
		// copied into it. The target was deleted above, so every run starts from the stubs as they
		// are.
		try (Stream<Path> files = Files.walk(from)) {
			for (Path p : (Iterable<Path>) files::iterator) {
				Path to = CONTENT.toPath().resolve(from.relativize(p).toString());
				if (Files.isDirectory(p)) Files.createDirectories(to);
				else Files.copy(p, to, StandardCopyOption.REPLACE_EXISTING);
			}
		}
		server = ContentServer.start(CONTENT);
	}

	public static void stopServer() {
		// Does nothing when no server is running, so a test may stop it itself before tearDown
		// does.
		if (server != null) server.stop();
		server = null;
	}

	/** Starts MainActivity on a fresh data folder and runs the main looper until the list is filled and the splash gone. */
	public static MainActivity launch() {
		Util.deleteFile(new File(Consts.DEFAULT_FILE));
		return start();
	}

	/** The same on the app's files as they are. */
	public static MainActivity start() {
		// static: motions left by an earlier test ran on another clock
		LAppAnimation.mainMotionMgr.stopAllMotions();
		LAppRenderer.flgAutoPlay = false;
		// Every media source reports a 1000 ms duration and no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitUntil(() -> a.findViewById(R.id.list) != null && ((android.widget.ListView) a.findViewById(R.id.list)).getCount() > 0
				&& ((android.widget.FrameLayout) a.findViewById(R.id.ainLayout)).getChildCount() == 1);
		return a;
	}

	/** Runs the main looper, 100 ms of clock a step, while background threads work, until the condition holds. */
	public static void waitUntil(BooleanSupplier done) {
		// A limit of 20 s of real time, independent of the simulated clock.
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			// Each step moves the looper clock forward 100 ms, and the 20 ms sleep gives
			// background threads real time to finish.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
