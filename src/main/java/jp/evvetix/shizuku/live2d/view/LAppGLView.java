/*
 * A GLSurfaceView that owns an LAppRenderer and turns touches into LAppAnimation calls. Each
 * event's position is scaled to the 0..1280 logical square. Down and move are forwarded; on up the
 * gesture ends and, if the finger never left the touch slop, it also counts as a tap.
 * startAnimation and stopAnimation resume and pause the GL thread.
 */
package jp.evvetix.shizuku.live2d.view;

import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import jp.evvetix.shizuku.live2d.LAppDefine;
import jp.evvetix.shizuku.live2d.LAppLive2DManager;
import jp.evvetix.shizuku.live2d.motion.LAppAnimation;

/**
 * モデルを描くView。タッチでキャラクターを動かす
 */
public class LAppGLView extends GLSurfaceView {
	private LAppLive2DManager live2DMgr;
	private LAppRenderer renderer;

	private float downX, downY;
	private boolean dragged;

	public LAppGLView(LAppLive2DManager live2DMgr, Activity activity) {
		super(activity);
		this.live2DMgr = live2DMgr;
		renderer = new LAppRenderer(live2DMgr);
		setRenderer(renderer);
		// setEnableTouch(false)で無効にされるまでタッチを受ける
		setClickable(true);
	}

	public LAppRenderer getRenderer() {
		return renderer;
	}

	public void startAnimation() {
		onResume();
	}

	public void stopAnimation() {
		onPause();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// While touch is disabled the event is declined, so the animation receives nothing.
		if (!isClickable()) {
			return false;
		}
		LAppAnimation anim = live2DMgr.getAnimation();

		// 画面座標を論理座標 (0..1280) にする
		float x = event.getX() * LAppDefine.LOGICAL_SIZE / getWidth();
		// Each axis is scaled by its own size: on a 720 by 1280 view, a touch at (360, 640)
		// becomes (640, 640).
		float y = event.getY() * LAppDefine.LOGICAL_SIZE / getHeight();

		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// Raw pixels are kept because the slop check compares a pixel distance.
			downX = event.getX();
			downY = event.getY();
			dragged = false;
			anim.touchesBegan(x, y, event.getPointerCount());
			break;
		case MotionEvent.ACTION_MOVE:
			// タッチスロップを超えて動いたらドラッグ (タップにしない)
			if (Math.hypot(event.getX() - downX, event.getY() - downY)
					> ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
				dragged = true;
			}
			anim.touchesMoved(x, y, event.getPointerCount());
			break;
		case MotionEvent.ACTION_UP:
			anim.touchesEnded();
			if (!dragged) {
				anim.tapEvent(1, x, y);
			}
			break;
		}
		return true;
	}
}
