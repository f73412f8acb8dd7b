/*
 * Drives the launched main activity and its Live2D renderer end to end under Robolectric. setUp
 * starts the content server, launches the activity, reads live2DMgr by reflection, and takes the
 * GL view as the first child of mainLayout. It then runs the renderer's surface callbacks once
 * with a mocked GL10. Each later frame gets a fresh GL10 mock, so only the calls made during that
 * one frame are verified. Time passes only when the main looper is idled, which spaces the frames
 * and lets view animations and motions reach their end.
 */
package jp.evvetix.shizuku.live2d;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.mockito.ArgumentMatchers.*;
import static org.mockito.Mockito.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import java.time.Duration;
import java.util.Calendar;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.khronos.opengles.GL10;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import jp.evvetix.shizuku.Host;
import jp.evvetix.shizuku.R;
import jp.evvetix.shizuku.SaveDataManager;
import jp.evvetix.shizuku.live2d.motion.LAppAnimation;
import jp.evvetix.shizuku.live2d.view.LAppGLView;
import jp.evvetix.shizuku.live2d.view.LAppRenderer;
import jp.evvetix.shizuku.view.MainActivity;
import jp.live2d.ALive2DModel;

/** Auto-play, the list slide, touch and shake, and the per-frame model: the renderer's frames are driven with a GL10 mock. */
@RunWith(RobolectricTestRunner.class)
public class Live2DJobsTest {
	MainActivity a;
	LAppLive2DManager mgr;
	LAppGLView view;

	@Before
	public void setUp() throws Exception {
		Host.startServer();
		a = Host.launch();
		mgr = ReflectionHelpers.getField(a, "live2DMgr");
		// Relies on the GL view being mainLayout's first child; the cast fails if the layout puts
		// something else there.
		view = (LAppGLView) ((FrameLayout) a.findViewById(R.id.mainLayout)).getChildAt(0);
		GL10 gl = mock(GL10.class);
		// The surface must be created and sized, here 640 by 640, before any onDrawFrame call.
		view.getRenderer().onSurfaceCreated(gl, null);
		view.getRenderer().onSurfaceChanged(gl, 640, 640);
	}

	@After
	public void tearDown() {
		Host.stopServer();
	}

	/** draws a frame after ms of clock; 0 draws at once (idling may run a started view animation to its end) */
	GL10 frame(long ms) {
		if (ms > 0) {
			// Idling runs every main-looper task due within ms, so delayed posts fire before the
			// frame is drawn.
			shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
		}
		GL10 gl = mock(GL10.class);
		view.getRenderer().onDrawFrame(gl);
		return gl;
	}

	/**
	 * Draws one frame and returns the x of its glTranslatef(x, 0, 0). verify expects exactly one
	 * such call, so zero or two calls fail the test.
	 */
	float modelX() {
		ArgumentCaptor<Float> x = ArgumentCaptor.forClass(Float.class);
		verify(frame(0)).glTranslatef(x.capture(), eq(0f), eq(0f));
		return x.getValue();
	}

	/**
	 * A voice counts as played if its mp3 was opened from either resource server.
	 */
	static boolean has(List<DataSource> played, String id) {
		return played.contains(DataSource.toDataSource("http://res-a.example/articles/" + id + ".mp3"))
				|| played.contains(DataSource.toDataSource("http://res-b.example/articles/" + id + ".mp3"));
	}

	@Test
	public void autoPlay() {
		List<DataSource> played = new CopyOnWriteArrayList<>();
		// Every media source the player opens is recorded and reported as 1000 ms long, so each
		// playback ends on its own.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> {
			played.add(ds);
			return new ShadowMediaPlayer.MediaInfo(1000, 0);
		});
		// "skip choices", so the choice article 1005 goes on to the next
		SaveDataManager.setSelectSkip(SaveDataManager.getSharedPreference(a), true);
		ImageButton play = (ImageButton) a.findViewById(R.id.playback);
		play.performClick();
		// While auto-play runs, the button shows the off drawable.
		assertEquals(R.drawable.button_play_off, shadowOf(play.getDrawable()).getCreatedFromResId());
		assertTrue(LAppRenderer.flgAutoPlay);
		frame(0);
		assertTrue("waits for the wait motion", LAppRenderer.flgAutoPlay);
		// 200 ms later the next frame starts playback and clears flgAutoPlay, so the flag is a
		// request the renderer consumes rather than the running state.
		frame(200);
		assertFalse(LAppRenderer.flgAutoPlay);
		// the list is walked from the bottom: the oldest unread playable (1005), then 1002 (on res-b only)
		Host.waitUntil(() -> has(played, "1005"));
		Host.waitUntil(() -> has(played, "1002"));
		// A second click stops auto-play and restores the on drawable.
		play.performClick();
		assertEquals(R.drawable.button_play_on, shadowOf(play.getDrawable()).getCreatedFromResId());
		// Keeps polling at least six more times after 1002 is marked read, so a following article
		// would have had time to start.
		int[] n = { 0 };
		Host.waitUntil(() -> SaveDataManager.isAreadyRead(SaveDataManager.getSharedPreference(a), "1002") && ++n[0] > 5);
		assertFalse("stopped", has(played, "1001"));
	}

	@Test
	public void autoPlayWithNothingToPlay() {
		// Marks every article in articleMgr's list as read through reflection, leaving auto-play
		// nothing to pick.
		Object articles = ReflectionHelpers.getField(ReflectionHelpers.getField(a, "articleMgr"), "articleList");
		for (Object article : (List<?>) articles) {
			ReflectionHelpers.setField(article, "isRead", true);
		}
		a.findViewById(R.id.playback).performClick();
		// After a second of clock, flgAutoPlay is cleared even though nothing played.
		frame(1000);
		assertFalse(LAppRenderer.flgAutoPlay);
	}

	@Test
	public void hideAndShowList() {
		View list = a.findViewById(R.id.list), daList = a.findViewById(R.id.daList);
		// aList starts the slide animation on linearLayout2, but on the first frame the model is
		// still at x 0.
		a.findViewById(R.id.aList).performClick();
		assertNotNull(a.findViewById(R.id.linearLayout2).getAnimation());
		assertEquals(0, modelX(), 0);
		// Once the list is gone the model sits at x 280, the play button is hidden and daList is
		// shown.
		Host.waitUntil(() -> list.getVisibility() == View.GONE && modelX() == 280);
		assertEquals(View.GONE, a.findViewById(R.id.playback).getVisibility());
		assertEquals(View.VISIBLE, daList.getVisibility());
		// daList slides everything back: the model starts at 280 and returns to 0.
		daList.performClick();
		assertEquals(280, modelX(), 0);
		Host.waitUntil(() -> list.getVisibility() == View.VISIBLE && modelX() == 0);
		assertEquals(View.VISIBLE, a.findViewById(R.id.playback).getVisibility());
		assertEquals(View.GONE, daList.getVisibility());
	}

	void touch(int action, float x) {
		// x is a fraction of the view width, and every event lands at half the view height.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x * view.getWidth(), view.getHeight() / 2f, 0));
	}

	/** drags from the middle to the right edge and holds it there for a second of frames */
	float dragRight() throws Exception {
		touch(MotionEvent.ACTION_DOWN, 0.5f);
		touch(MotionEvent.ACTION_MOVE, 1);
		for (int i = 0; i < 30; i++) {
			frame(33);
		}
		touch(MotionEvent.ACTION_UP, 1);
		// Returns the face angle after the drag, read directly from the model's parameters.
		return mgr.getModel(null).getLive2DModel().getParamFloat("PARAM_ANGLE_X");
	}

	void tap() {
		// A down and an up at the centre, with no move between them.
		touch(MotionEvent.ACTION_DOWN, 0.5f);
		touch(MotionEvent.ACTION_UP, 0.5f);
	}

	@Test
	public void touchTheCharacter() throws Exception {
		frame(300);
		// the draw picks column 14 of mp3Table, which differs for every weekday
		ReflectionHelpers.setStaticField(LAppAnimation.class, "rand", new Random() {
			@Override
			public int nextInt(int n) {
				// Only the 21-way draw is fixed at 14; every other nextInt call stays random.
				return n == 21 ? 14 : super.nextInt(n);
			}
		});
		// Keeps the current voice descriptor, to show that a tap while touch is disabled loads no
		// new one.
		Object voice = mgr.assetFileDescritor;
		mgr.setEnableTouch(false);
		tap();
		// PARAM_ANGLE_X is -15 (initParam) and a sway of at most 7.5 without the face turning
		assertTrue(dragRight() < -7);
		assertSame(voice, mgr.assetFileDescritor);

		mgr.setEnableTouch(true);
		tap();
		shadowOf(getMainLooper()).idle();
		// DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so the index is 0 to 6 and each
		// weekday has its own three-digit motion and voice; Monday, for example, gives index 1 and
		// "011".
		int no = new int[] { 18, 11, 12, 14, 15, 16, 17 }[Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1];
		assertEquals(String.format("%03d", no), ReflectionHelpers.getField(mgr.getAnimation(), "live2DAppMotionFileName"));
		// Both descriptors point into the apk's assets, so equal start offsets mean the same voice
		// file.
		assertEquals(a.getAssets().openFd(String.format("live2d_motion/voice/%03d.mp3", no)).getStartOffset(),
				mgr.assetFileDescritor.getStartOffset());
		assertTrue(mgr.isPlay());
		// With touch enabled, the same drag turns the face to the right of centre.
		assertTrue(dragRight() > 0);
		// rand is static, so a plain Random is put back to keep the rigged draw out of other
		// tests.
		ReflectionHelpers.setStaticField(LAppAnimation.class, "rand", new Random());

		// shake: no frame, so every motion ends; lastShakeEvent is static and starts at 0
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(4));
		assertTrue(LAppAnimation.mainMotionMgr.isFinished());
		// A jump from 0 to 20 on x counts as a shake and starts a motion.
		accel(0);
		accel(20);
		assertFalse("kurakura", LAppAnimation.mainMotionMgr.isFinished());
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
		// A drop back to 0 half a second later must not start another motion.
		accel(0);
		assertTrue("no second shake within 3 s", LAppAnimation.mainMotionMgr.isFinished());
	}

	void accel(float x) {
		// Each event carries a new accelerometer Sensor with only x set, and it is delivered to
		// every listener registered with the SensorManager.
		Sensor s = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf((SensorManager) a.getSystemService(Context.SENSOR_SERVICE)).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder().setSensor(s).setValues(new float[] { x, 0, 0 }).build());
	}

	@Test
	public void perFrameModel() throws Exception {
		// The very first frame after setUp already sets the pose parameters, generates one texture
		// and translates the model.
		GL10 gl = frame(0);
		ALive2DModel m = mgr.getModel(gl).getLive2DModel();
		assertEquals(15, m.getParamFloat("PARAM_BODY_DIR"), 0);
		assertEquals(0.5f, m.getParamFloat("PARAM_SMILE"), 0);
		verify(gl).glGenTextures(eq(1), any(int[].class), eq(0));
		verify(gl).glTranslatef(anyFloat(), eq(0f), eq(0f));
		// Samples PARAM_BREATH across frames 400 ms apart; the swing between the lowest and
		// highest sample must exceed 0.1.
		float min = 1, max = 0;
		for (int i = 0; i < 3; i++) {
			float b = m.getParamFloat("PARAM_BREATH");
			min = Math.min(min, b);
			max = Math.max(max, b);
			frame(400);
		}
		assertTrue("breath", max - min > 0.1f);
		// setBackgroundImage returns true for a readable file path and false for a missing one;
		// the loaded background is drawn as a four-vertex triangle strip on the next frame.
		assertTrue(mgr.setBackgroundImage("src/main/res/drawable/icon.png"));
		assertFalse(mgr.setBackgroundImage("target/none.png"));
		verify(frame(33)).glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
	}
}
