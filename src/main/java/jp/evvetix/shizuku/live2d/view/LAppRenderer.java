/*
 * Draws each frame on the GL thread: an optional textured background quad, then the Live2D model
 * from LAppLive2DManager on top, in a projection that maps the whole view to the 0..1280 logical
 * square. setBackgroundImage only decodes and stores; the texture is made at the next frame, where
 * GL calls are allowed. setCurAccel compares each reading with the previous one and fires the
 * animation's shake event on a large jump. When flgAutoPlay is on, every frame also calls
 * LAppAnimation.isAbleAutoPlay.
 */
package jp.evvetix.shizuku.live2d.view;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLSurfaceView;
import android.util.Log;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import jp.evvetix.shizuku.live2d.FileManager;
import jp.evvetix.shizuku.live2d.LAppDefine;
import jp.evvetix.shizuku.live2d.LAppLive2DManager;
import jp.evvetix.shizuku.live2d.model.LAppModel;
import jp.evvetix.shizuku.live2d.motion.LAppAnimation;

/**
 * 背景とモデルを毎フレーム描く
 */
public class LAppRenderer implements GLSurfaceView.Renderer {
	// 立っている間、メインモーションが終わったら自動再生を始める
	public static boolean flgAutoPlay = false;

	// 背景を描くx方向のずれ (論理座標)
	static int palamX = 0;

	// 前回との加速度の差 (各軸の差の和) がこれを超えたら揺すったとみなす
	static final float SHAKE_DIFF = 15;

	private LAppLive2DManager live2DMgr;

	/**
	 * False until the first sample, so the first reading only sets the baseline and never counts
	 * as a shake.
	 */
	private boolean hasAccel = false;
	private float lastX, lastY, lastZ;

	// 背景。BitmapはGLスレッドでテクスチャにするまで持つ
	private Bitmap bgBitmap = null;
	private int bgTexture;
	private FloatBuffer bgVertex = null;
	private FloatBuffer bgUv;

	public LAppRenderer(LAppLive2DManager live2DMgr) {
		this.live2DMgr = live2DMgr;
	}

	public static void setPalamX(int x) {
		palamX = x;
	}

	public void setCurAccel(float x, float y, float z) {
		// Sum of the absolute per-axis changes: going from (0, 0, 9.8) to (10, 3, 4) gives 10 + 3
		// + 5.8 = 18.8, above 15, so shakeEvent fires.
		if (hasAccel && Math.abs(x - lastX) + Math.abs(y - lastY) + Math.abs(z - lastZ) > SHAKE_DIFF) {
			live2DMgr.getAnimation().shakeEvent();
		}
		hasAccel = true;
		lastX = x;
		lastY = y;
		lastZ = z;
	}

	/**
	 * 画像ファイルを背景にする。元の矩形 (画像の0..1) を先の矩形 (画面の0..1) に描く
	 *
	 * @return 読めなければfalse
	 */
	public boolean setBackgroundImage(String filepath, float sx, float sy, float sw, float sh,
			float dx, float dy, float dw, float dh) {
		Bitmap bmp;
		try {
			InputStream in = new FileInputStream(filepath);
			bmp = BitmapFactory.decodeStream(in);
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		if (bmp == null) {
			Log.d("shizuku no jikan", "背景画像を読めません " + filepath);
			return false;
		}
		float s = LAppDefine.LOGICAL_SIZE;
		// Destination corners in logical units: dx=0.25 with dw=0.5 gives l=320 and r=960.
		float l = dx * s, t = dy * s, r = (dx + dw) * s, b = (dy + dh) * s;
		// The corners run left-top, left-bottom, right-top, right-bottom, which a triangle strip
		// draws as two triangles; bgUv lists the source corners in the same order.
		bgVertex = floatBuffer(new float[] { l, t, l, b, r, t, r, b });
		bgUv = floatBuffer(new float[] { sx, sy, sx, sy + sh, sx + sw, sy, sx + sw, sy + sh });
		// Set last; the next onDrawFrame turns it into a texture, because textures can only be
		// created on the GL thread.
		bgBitmap = bmp;
		return true;
	}

	private static FloatBuffer floatBuffer(float[] a) {
		// Direct buffer in native byte order, because GL reads vertex arrays straight from native
		// memory; each float takes 4 bytes.
		FloatBuffer fb = ByteBuffer.allocateDirect(a.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		fb.put(a);
		fb.position(0);
		return fb;
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		gl.glDisable(GL10.GL_DEPTH_TEST);
		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glEnable(GL10.GL_BLEND);
		// A source factor of ONE means colours are expected to be premultiplied by alpha.
		gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
		gl.glClearColor(1, 1, 1, 1);
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		gl.glViewport(0, 0, width, height);
		// 画面全体を論理座標 0..1280 (yは下向き) にする
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();
		// With bottom=1280 and top=0, logical y=0 sits at the top edge. The square is stretched to
		// fit the view, so on a non-square view x and y are scaled differently.
		gl.glOrthof(0, LAppDefine.LOGICAL_SIZE, LAppDefine.LOGICAL_SIZE, 0, -1, 1);
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();

		LAppModel model = null;
		try {
			// A failure while getting the model is printed, and the frame is still drawn without
			// the model.
			model = live2DMgr.getModel(gl);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (model != null) {
			model.update();
		}

		if (bgBitmap != null) {
			// The reference is dropped after upload, so each bitmap is converted only once.
			bgTexture = FileManager.createTexture(gl, bgBitmap);
			bgBitmap = null;
		}
		if (bgVertex != null) {
			drawBackground(gl);
		}
		// Drawn after the background so it appears on top; depth testing is off, so drawing order
		// alone decides.
		if (model != null) {
			model.draw(gl);
		}

		if (flgAutoPlay) {
			LAppAnimation.isAbleAutoPlay();
		}
	}

	private void drawBackground(GL10 gl) {
		gl.glPushMatrix();
		gl.glTranslatef(palamX, 0, 0);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, bgTexture);
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glVertexPointer(2, GL10.GL_FLOAT, 0, bgVertex);
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, bgUv);
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glPopMatrix();
	}
}
