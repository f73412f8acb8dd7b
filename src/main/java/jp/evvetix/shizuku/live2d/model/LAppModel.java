/*
 * Holds one Live2D model and its LAppAnimation. setupAnimation must run before setupModel, which
 * loads the model and texture and hands the model to the animation, and both must run before
 * update or draw. Each frame, update applies the animation's parameters and draw renders the model
 * shifted by palamX.
 */
package jp.evvetix.shizuku.live2d.model;

import javax.microedition.khronos.opengles.GL10;

import jp.evvetix.shizuku.live2d.FileManager;
import jp.evvetix.shizuku.live2d.LAppDefine;
import jp.evvetix.shizuku.live2d.LAppLive2DManager;
import jp.evvetix.shizuku.live2d.motion.LAppAnimation;
import jp.live2d.ALive2DModel;
import jp.live2d.android.Live2DModelAndroid;

/**
 * Live2Dモデルとそのアニメーション
 */
public class LAppModel {
	// モデルを描くx方向のずれ (論理座標)
	static int palamX = 0;

	private LAppLive2DManager live2DMgr;
	private LAppAnimation animation;
	private Live2DModelAndroid live2DModel;

	public LAppModel(LAppLive2DManager live2DMgr) {
		this.live2DMgr = live2DMgr;
	}

	public void setupAnimation(LAppLive2DManager mgr) {
		animation = new LAppAnimation(mgr);
	}

	public LAppAnimation getAnimation() {
		return animation;
	}

	public ALive2DModel getLive2DModel() {
		return live2DModel;
	}

	/**
	 * assetsからモデルとテクスチャを読む (GLスレッド)
	 */
	public void setupModel(LAppLive2DManager mgr, GL10 gl) throws Exception {
		FileManager fm = mgr.getFileManager();
		live2DModel = Live2DModelAndroid.loadModel(fm.open_resource(LAppDefine.MODEL_PATH));
		live2DModel.setTexture(0, fm.loadTexture(gl, LAppDefine.TEXTURE_PATH));
		// animation is null until setupAnimation has run, so that call must come first.
		animation.initParam(live2DModel);
	}

	public static void setPalamX(int x) {
		// Static, so the shift applies to every LAppModel instance at once.
		palamX = x;
	}

	/**
	 * アニメーションでパラメータを更新する
	 */
	public void update() {
		animation.updateParam(live2DModel);
		// Parameters are set first so this frame's model update uses them.
		live2DModel.update();
	}

	public void draw(GL10 gl) {
		gl.glPushMatrix();
		// Push and pop keep the shift from leaking into the modelview matrix used by later
		// drawing.
		gl.glTranslatef(palamX, 0, 0);
		live2DModel.setGL(gl);
		live2DModel.draw();
		gl.glPopMatrix();
	}
}
