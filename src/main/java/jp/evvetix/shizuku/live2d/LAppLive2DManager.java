/*
 * Owns the single Live2D model, its GL view, the accelerometer helper and one MediaPlayer for
 * voice. createView builds the view and sensor lazily, and releaseView drops them along with the
 * model. Model setup is split in two. setupModel marks the model dirty and creates the model
 * object on any thread, while getModel, called with a GL10, finishes setup on the GL thread.
 * startVoice and startVoiceAndMotion always stop the previous player, choose a data source from an
 * asset, an http URL or a local file, and prepare synchronously. Playback starts from the prepared
 * listener, and the completion listener releases the player and runs the caller's callback.
 */
package jp.evvetix.shizuku.live2d;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;

import javax.microedition.khronos.opengles.GL10;

import jp.evvetix.shizuku.article.ArticleListManager;
import jp.evvetix.shizuku.live2d.model.LAppModel;
import jp.evvetix.shizuku.live2d.motion.LAppAnimation;
import jp.evvetix.shizuku.live2d.util.AccelHelper;
import jp.evvetix.shizuku.live2d.view.LAppGLView;
import jp.evvetix.shizuku.live2d.view.LAppRenderer;
import jp.live2d.Live2D;
import jp.live2d.motion.Live2DMotion;
import jp.live2d.util.UtDebug;

/**
 * Live2Dモデルの管理クラス
 * 
 */
public class LAppLive2DManager implements LAppDefine {
	/**
	 * Its listener feeds accelerometer values to the renderer. stopAnimation pauses it, and
	 * releaseView stops it and drops the reference.
	 */
	private AccelHelper acceleHelper;

	AssetFileDescriptor assetFileDescritor;

	/**
	 * Set while setupModel_later runs so a reentrant call skips setup.
	 */
	private boolean modelUpdating = false;
	private Context androidContext;
	private FileManager fileManager;
	private int textureSize = 512;
	private LAppGLView glView = null;
	private LAppModel myModel = null;
	private String partsCacheDir = null;

	/**
	 * At most one player exists: every start method calls stopVoice first, and stopVoice releases
	 * and nulls it.
	 */
	private MediaPlayer voiceSound = null;

	ArticleListManager articleMgr;

	/**
	 * Starts true so the first getModel call builds the model on the GL thread.
	 */
	boolean dirtyFlag = true;

	public LAppLive2DManager(Context androidContext) {
		// Runs before any model or motion object is created.
		Live2D.init();// Live2D初期化

		this.androidContext = androidContext;
		fileManager = new FileManager(androidContext);

		// RANGE_CHECK_POINTがオフなら警告する
		if (!Live2D.L2D_RANGE_CHECK_POINT) {
			UtDebug.error("RANGE_CHECK_POINTをオンにしない場合 モデルは崩れる場合があります");
		}

	}

	/**
	 * タッチの有効無効を設定する。無効なら動かない
	 * 
	 * @param b
	 */
	public void setEnableTouch(boolean b) {
		if (glView != null) {
			glView.setClickable(b);
		}
	}

	/**
	 * Reuses an existing view and helper. The sensor callback reads glView when it fires, so after
	 * releaseView any exception it raises is caught and printed.
	 */
	public LAppGLView createView(Activity a, Rect rect) {
		if (glView == null) {
			glView = new LAppGLView(this, a);
		}

		if (acceleHelper == null) {
			acceleHelper = new AccelHelper(a);
			acceleHelper.setAccelListener(new AccelHelper.AccelListener() {
				@Override
				public void accelUpdated(float x, float y, float z) {
					try {
						glView.getRenderer().setCurAccel(x, y, z);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}

		return glView;
	}

	/**
	 * Clearing myModel means the next setupModel creates a fresh model.
	 */
	public void releaseView() {
		glView = null;
		myModel = null;
		if (acceleHelper != null) {
			acceleHelper.stop();
			acceleHelper = null;
		}
	}

	/**
	 * 表示更新開始
	 */
	public void startAnimation() {
		if (glView != null) {
			glView.startAnimation();
			if (acceleHelper != null) {
				acceleHelper.start();
			}
		}
	}

	/**
	 * 表示更新停止
	 */
	public void stopAnimation() {
		if (glView != null) {
			glView.stopAnimation();
			if (acceleHelper != null) {
				acceleHelper.stop();
			}
			getAnimation().stopMainMotion();
		}
	}

	/*-----------------------------------------------------------------*/
	// モデル操作
	/*-----------------------------------------------------------------*/

	public LAppModel getModel(GL10 gl) throws Exception {
		// Called from the GL thread with a live GL10, which lets setupModel_later load GL
		// resources there.
		if (dirtyFlag) {
			setupModel_later(gl);
		}
		return myModel;
	}

	public LAppAnimation getAnimation() {
		// null whenever no model exists, such as before setupModel or after releaseModel or
		// releaseView.
		return (myModel == null) ? null : myModel.getAnimation();
	}

	/**
	 * モデルが更新中かどうかを確認する
	 * 
	 * @return true : 更新中のモデルあり,　false : 更新中のモデルはなし
	 */
	public boolean isModelUpdating() {
		return modelUpdating;
	}

	public int getTextureSize() {
		return this.textureSize;
	}

	public void setTextureSize(int size) {
		this.textureSize = size;
	}

	/*-----------------------------------------------------------------*/
	// 音声再生制御
	/*-----------------------------------------------------------------*/

	/**
	 * 音声再生、ファイルがURLから得られるかassetから得られるかで分かれる
	 * 
	 * @param isAsset
	 *            true ･･･ assetから取得、false ･･･ URL
	 * @param voiceUrl
	 */
	public void startVoiceAndMotion(String voiceUrl, boolean isAsset, final Live2DMotion mo) {
		startVoiceAndMotion(voiceUrl, isAsset, mo, null);
	}

	public void startVoiceAndMotion(final String voiceUrl, boolean isAsset,
			final Live2DMotion mo, final Runnable onCompleteListener) {
		// An empty URL returns silently, so onCompleteListener never runs for it.
		if (voiceUrl.equals("")) {
			return;
		}

		try {
			stopVoice();
			voiceSound = new MediaPlayer();
			voiceSound.reset();

			if (isAsset) {
				assetFileDescritor = androidContext.getAssets().openFd(voiceUrl);
				if (assetFileDescritor == null) {
					Log.d("Alarm", "assetFileDescritorはnullです");
					return;
				}

				voiceSound.setDataSource(assetFileDescritor.getFileDescriptor(),
						assetFileDescritor.getStartOffset(), assetFileDescritor.getLength());
				assetFileDescritor.close();
			} else {
				if (voiceUrl.startsWith("http://")) {
					voiceSound.setDataSource(voiceUrl);
				} else {
					try (FileInputStream in = new FileInputStream(new File(voiceUrl))) {
						voiceSound.setDataSource(in.getFD());// キャッシュから
					}
				}
			}
			// Playback starts only after the motion has started. If startMainMotion refuses, the
			// player is released with its completion listener cleared, so the callback never
			// fires.
			voiceSound.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					if (voiceSound == null) {
						Log.e("shizuku no jikan", "音声消失しました");
					} else if (!myModel.getAnimation().startMainMotion(mo, voiceUrl)) {
						voiceSound.setOnCompletionListener(null);
						voiceSound.release();
					} else {
						voiceSound.start();
					}
				}
			});
			voiceSound.prepare();
			// Set after prepare; on completion the player is stopped and released before the
			// callback, so a callback may start new audio.
			voiceSound.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					stopVoice();
					if (onCompleteListener != null) {
						onCompleteListener.run();
					}
				}
			});
		} catch (Exception e) {
			// Any failure in setup or prepare releases the player, clears the main motion and
			// plays the error motion instead of the callback.
			stopVoice();
			getAnimation().stopMainMotion(); // mainモーション解除
			getAnimation().errorMotion();
			e.printStackTrace();
		}
	}

	/**
	 * 音声再生、ファイルがURLから得られるかassetから得られるかで分かれる
	 * 
	 * @param isAsset
	 *            true ･･･ assetから取得、false ･･･ URL
	 * @param voiceUrl
	 */
	public void startVoice(String voiceUrl, boolean isAsset) {
		startVoice(voiceUrl, isAsset, null);
	}

	/**
	 * Voice-only form of startVoiceAndMotion: the same data-source rules and completion handling,
	 * but playback starts on prepare with no motion check.
	 */
	public void startVoice(String voiceUrl, boolean isAsset, final Runnable onCompleteListener) {
		if (voiceUrl.equals("")) {
			return;
		}

		try {
			stopVoice();
			voiceSound = new MediaPlayer();
			voiceSound.reset();

			if (isAsset) {
				assetFileDescritor = androidContext.getAssets().openFd(voiceUrl);
				if (assetFileDescritor == null) {
					Log.d("Alarm", "assetFileDescritorはnullです");
					return;
				}

				voiceSound.setDataSource(assetFileDescritor.getFileDescriptor(),
						assetFileDescritor.getStartOffset(), assetFileDescritor.getLength());
				assetFileDescritor.close();
			} else {
				if (voiceUrl.startsWith("http://")) {
					voiceSound.setDataSource(voiceUrl);
				} else {
					try (FileInputStream in = new FileInputStream(new File(voiceUrl))) {
						voiceSound.setDataSource(in.getFD());// キャッシュから
					}
				}
			}
			voiceSound.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					voiceSound.start();
				}
			});
			voiceSound.prepare();
			voiceSound.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					stopVoice();
					if (onCompleteListener != null) {
						onCompleteListener.run();
					}
				}
			});
		} catch (Exception e) {
			stopVoice();
			getAnimation().stopMainMotion(); // mainモーション解除
			getAnimation().errorMotion();
			e.printStackTrace();
		}
	}

	public boolean isPlay() {
		// false when no player exists, including after completion, because completion nulls the
		// player.
		return (voiceSound == null) ? false : voiceSound.isPlaying();
	}

	public void stopVoice() {
		if (voiceSound != null) {
			try {
				if (voiceSound.isPlaying()) {
					voiceSound.stop();
				}
				// The listener is cleared before release so a manual stop never triggers the
				// completion callback.
				voiceSound.setOnCompletionListener(null);
				voiceSound.release();
				voiceSound = null;
			} catch (IllegalStateException e) {
				e.printStackTrace();
				voiceSound = null;
			}
		}
	}

	/*-----------------------------------------------------------------*/
	// モデル設定
	/*-----------------------------------------------------------------*/

	/**
	 * モデル設定する。
	 * 
	 * モデル設定後、GLスレッドで自動的に処理される。
	 * 
	 * @return true : モデル設定成功、false : モデル設定失敗
	 */
	public boolean setupModel() {
		try {
			setupModel_exe();

			return true;
		} catch (Exception e) {
			e.printStackTrace();

			return false;
		}
	}

	/**
	 * モデルを設定する。<br>
	 * 現在のモデルはそのままで利用する。
	 * 
	 * @throws Exception
	 */
	public void setupModel_exe() throws Exception {
		// Marks the model for a GL-thread rebuild. A model and its animation are created only when
		// none exists, so the current model is kept.
		dirtyFlag = true;

		if (myModel == null) {
			myModel = new LAppModel(this);
			myModel.setupAnimation(this);
		}
	}

	/**
	 * モデル設定後、GLスレッドで自動的に処理させる
	 * 
	 * @param gl
	 * @throws Exception
	 */
	public void setupModel_later(GL10 gl) throws Exception {
		// dirtyFlag is cleared before setupModel, so one setupModel_exe call leads to one rebuild
		// on the next getModel.
		if (!modelUpdating) {
			modelUpdating = true;

			if (dirtyFlag) {
				dirtyFlag = false;

				if (myModel == null) {
					myModel = new LAppModel(this);
				}

				myModel.setupModel(this, gl);

				modelUpdating = false;
			}
		}
	}

	/**
	 * 現在のモデルを破棄する
	 */
	public void releaseModel() {
		// getAnimation returns null after this until the model is set up again.
		myModel = null;
	}

	/*-----------------------------------------------------------------*/
	// パーツキャッシュを保存するディレクトリ設定
	/*-----------------------------------------------------------------*/
	public void setPartsCacheDirectory(String path) {
		partsCacheDir = path;
	}

	public String getPartsCacheDirectory() {
		return partsCacheDir;
	}

	/*-----------------------------------------------------------------*/
	// 背景設定
	/*-----------------------------------------------------------------*/
	public boolean setBackgroundImage(String filepath) {
		// Uses the unit rectangle (0, 0, 1, 1) for both the source and the destination.
		return setBackgroundImage(filepath, 0f, 0f, 1f, 1f, 0f, 0f, 1f, 1f);
	}

	public boolean setBackgroundImage(String filepath, float sx, float sy, float sw, float sh,
			float dx, float dy, float dw, float dh) {
		// Needs createView to have run, since glView is used without a null check.
		LAppRenderer renderer = glView.getRenderer();
		return renderer.setBackgroundImage(filepath, sx, sy, sw, sh, dx, dy, dw, dh);
	}

	public FileManager getFileManager() {
		return fileManager;
	}

	public void setArticleListManager(ArticleListManager articleMgr) {
		this.articleMgr = articleMgr;
	}

	public ArticleListManager getArticleListManager() {
		return this.articleMgr;
	}

}
