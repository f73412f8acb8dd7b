/*
 * Plays one article on a background thread, picking the handler by article type and trying
 * resource servers in turn until one handler reports success. Each handler builds the remote URLs
 * from resServer and a local cache path from the article id. The cache path is on external storage
 * when it was mounted at construction, and under the app data directory otherwise. A handler then
 * plays the cached file, or streams the URL while a second thread writes the cache. When playback
 * ends, onComplete marks the article read and runs the optional listener. The URL and path fields
 * are shared and overwritten by every handler call.
 */
package jp.evvetix.shizuku.article;

import android.os.Environment;
import android.os.Handler;
import android.util.Log;

import java.io.File;
import java.net.HttpURLConnection;

import jp.evvetix.shizuku.live2d.LAppLive2DManager;
import jp.evvetix.shizuku.util.Util;
import jp.evvetix.shizuku.util.WebAccess;
import jp.live2d.motion.Live2DMotion;

public class StreamManager {
	private LAppLive2DManager live2DManager = null;
	private ArticleListManager articleManager = null;

	private Article article;

	HttpURLConnection http;

	private String soundURL = null;
	private String motionURL = null;
	private String soundFilePath = null;
	private String motionFilePath = null;
	private String resServer = null;

	/**
	 * Read once when the object is built, so later mount or unmount changes never switch the cache
	 * location for this instance.
	 */
	String status = Environment.getExternalStorageState();

	private Runnable onCompleteListener = null;

	Handler mHandler = new Handler();

	public StreamManager(LAppLive2DManager live2d, ArticleListManager art) {
		live2DManager = live2d;
		articleManager = art;
	}

	public void setOnCompleteListener(Runnable r) {
		onCompleteListener = r;
	}

	/**
	 * Reached only from playback-completion callbacks, so script, backlog, URL-choice and
	 * failed-motion paths never mark the article read through here.
	 */
	private void onComplete() {
		articleManager.onAreadyRead(article.id);
		if (onCompleteListener != null) {
			onCompleteListener.run();
		}
	}

	/**
	 * The article field is set before the thread starts so the handlers and onComplete read the
	 * same article; the call returns at once and all network work happens off the caller's thread.
	 */
	void start(final Article a) {
		article = a;

		// 失敗したら次のリソースサーバで再試行する
		new Thread(new Runnable() {
			@Override
			public void run() {
				resServer = articleManager.getResourceServer();
				// false means "try the next server": type 3 and 7 without network, a null motion
				// download, an unloadable motion or an unknown type. A null from
				// getNextResourceServer ends the loop with the error motion.
				while (!startWithType(a)) {
					resServer = articleManager.getNextResourceServer();
					if (resServer == null) {
						live2DManager.getAnimation().errorMotion();
						break;
					}
				}
			}
		}).start();
	}

	private boolean startWithType(Article a) {
		switch (a.type) {
		case Article.ARTICLE_TYPE_SOUND_ONLY:
			return startArticleType1(a.isCache);
		case Article.ARTICLE_TYPE_NORMAL:
			return startArticleType2(a.isCache);
		case Article.ARTICLE_TYPE_SCRIPT:
			return startArticleType3();
		case Article.ARTICLE_TYPE_SELECT:
			return startArticleType5(a.isCache);
		case Article.ARTICLE_TYPE_BACK_LOG:
			return startArticleType7();
		}

		return false;
	}

	public void stop() {
		live2DManager.stopVoice();
		live2DManager.getAnimation().stopMainMotion();
	}

	/**
	 * Always returns true, so a sound-only article never moves to another server. For id 123 the
	 * URL is resServer + "/articles/123.mp3", while the cache file is saved as ".../articles/123"
	 * with no extension.
	 */
	private boolean startArticleType1(boolean isCache) {
		soundURL = resServer + "/articles/" + article.id + ".mp3";

		if (status.equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {
			File sdCardFile = Environment.getExternalStorageDirectory();
			String sdCardPath = sdCardFile.getPath();

			soundFilePath = sdCardPath + "/ShizukuTalk/articles/" + article.id;
		} else {
			soundFilePath = "/data/data/jp.evvetix.shizuku/articles/" + article.id;
		}

		String path;
		if (isCache) {
			path = soundFilePath;
		} else {
			// Caching runs in parallel with streaming, so playback starts without waiting for the
			// file.
			new Thread(new Runnable() { // キャッシュ用書き込み
				@Override
				public void run() {
					WebAccess wa = new WebAccess();
					wa.download(soundURL, soundFilePath);
				}
			}).start();
			path = soundURL;
		}
		live2DManager.startVoice(path, false, new Runnable() {
			@Override
			public void run() {
				onComplete();
			}
		});

		return true;
	}

	/**
	 * The motion is downloaded synchronously before anything plays, because loadMotion below reads
	 * it from motionFilePath in both branches; a failed download returns false so start retries on
	 * the next server.
	 */
	private boolean startArticleType2(boolean isCache) {
		Live2DMotion motion;
		String path;

		motionURL = resServer + "/articles/" + article.id + ".mtn";
		soundURL = resServer + "/articles/" + article.id + ".mp3";

		if (status.equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {
			File sdCardFile = Environment.getExternalStorageDirectory();
			String sdCardPath = sdCardFile.getPath();

			motionFilePath = sdCardPath + "/ShizukuTalk/articles/" + article.id + ".mtn";
			soundFilePath = sdCardPath + "/ShizukuTalk/articles/" + article.id;
		} else {
			motionFilePath = "/data/data/jp.evvetix.shizuku/articles/" + article.id + ".mtn";
			soundFilePath = "/data/data/jp.evvetix.shizuku/articles/" + article.id;
		}

		if (isCache) {
			path = soundFilePath;
		} else {
			WebAccess wa = new WebAccess();
			byte[] data = wa.download(motionURL, motionFilePath);
			if (data == null) {
				return false;
			}

			new Thread(new Runnable() { // キャッシュ用書き込み
				@Override
				public void run() {
					wa.download(soundURL, soundFilePath);
				}
			}).start();

			path = soundURL;
		}

		// Reads the local file, so with isCache true the .mtn file must already exist there.
		motion = live2DManager.getAnimation().loadMotion(motionFilePath, false);

		if (motion == null) {
			return false;
		} else {
			live2DManager.startVoiceAndMotion(path, false, motion, new Runnable() {
				@Override
				public void run() {
					onComplete();
				}
			});

			return true;
		}
	}

	/**
	 * Needs network even though the script may exist elsewhere; the temporary file is removed
	 * before each download. The script is marked read and handed to doScript, and onComplete is
	 * not called here.
	 */
	private boolean startArticleType3() {
		String scriptURL;

		if (!articleManager.isNetwork) {
			return false;
		}

		scriptURL = resServer + "/articles/" + article.id + ".lua";

		File tmpFile = new File("/data/data/jp.evvetix.shizuku/articles/tmp");
		Util.deleteFile(tmpFile);

		WebAccess wa = new WebAccess();

		byte[] code = wa.download(scriptURL);

		if (code == null) {
			return false;
		} else {
			articleManager.onAreadyReadScript(article.id);
			articleManager.doScript(code);

			return true;
		}
	}

	/**
	 * Same download and load steps as type 2. After playback it either completes at once when
	 * selection is skipped, or shows the choice buttons and reacts to article.selected in the
	 * button callback.
	 */
	private boolean startArticleType5(boolean isCache) {
		Live2DMotion motion;
		String path;

		motionURL = resServer + "/articles/" + article.id + ".mtn";
		soundURL = resServer + "/articles/" + article.id + ".mp3";

		if (status.equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {
			File sdCardFile = Environment.getExternalStorageDirectory();
			String sdCardPath = sdCardFile.getPath();

			motionFilePath = sdCardPath + "/ShizukuTalk/articles/" + article.id + ".mtn";
			soundFilePath = sdCardPath + "/ShizukuTalk/articles/" + article.id;
		} else {
			motionFilePath = "/data/data/jp.evvetix.shizuku/articles/" + article.id + ".mtn";
			soundFilePath = "/data/data/jp.evvetix.shizuku/articles/" + article.id;
		}

		if (isCache) {
			path = soundFilePath;
		} else {
			WebAccess wa = new WebAccess();

			byte[] data = wa.download(motionURL, motionFilePath);
			if (data == null) {
				return false;
			}

			new Thread(new Runnable() { // キャッシュ用書き込み
				@Override
				public void run() {
					wa.download(soundURL, soundFilePath);
				}
			}).start();

			path = soundURL;
		}

		motion = live2DManager.getAnimation().loadMotion(motionFilePath, false);

		if (motion == null) {
			return false;
		} else {
			live2DManager.startVoiceAndMotion(path, false, motion, new Runnable() {
				@Override
				public void run() {
					if (articleManager.isSkipSelect()) {
						onComplete();
					} else {
						articleManager.addButtons(article.selectList, new Runnable() {
							@Override
							public void run() {
								if (article.selected == 0) {
									Log.w("shizuku no jikan", "無効な選択肢 : " + article.selected);
								}

								// When the choice has a URL, the browser path replaces the
								// follow-up clip, so no completion runs for that choice.
								if (!isURL()) {
									startSelect(article.selected, isCache);
								}
							}
						});
					}
				}
			});

			return true;
		}
	}

	/**
	 * Choices 1 to 4 map to url1 to url4; a non-null URL is opened and true returned. Any other
	 * value logs and returns false, so the caller goes on to play a clip.
	 */
	private boolean isURL() {
		switch (article.selected) {
		case 1:
			if (article.url1 != null) {
				articleManager.openURL(article.url1);
				return true;
			}
			return false;
		case 2:
			if (article.url2 != null) {
				articleManager.openURL(article.url2);
				return true;
			}
			return false;
		case 3:
			if (article.url3 != null) {
				articleManager.openURL(article.url3);
				return true;
			}
			return false;
		case 4:
			if (article.url4 != null) {
				articleManager.openURL(article.url4);
				return true;
			}
			return false;
		default:
			Log.w("shizuku no jikan", "無効な選択肢 : " + article.selected);
			return false;
		}
	}

	/**
	 * The chosen label is posted on its own thread, and any exception from the post or the list
	 * lookup is only printed. Because this returns nothing, a failed motion download plays the
	 * error motion directly instead of trying another server.
	 */
	private void startSelect(int num, final boolean isCache) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					articleManager.post(article.selected + " : "
							+ article.selectList.get(article.selected - 1));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();

		Live2DMotion motion;
		String path;

		// Zero-pads to three digits: choice 2 on article 123 gives "123_002.mtn" and
		// "123_002.mp3".
		String numStr = String.format("_%03d", num);

		motionURL = resServer + "/articles/" + article.id + numStr + ".mtn";
		soundURL = resServer + "/articles/" + article.id + numStr + ".mp3";

		if (status.equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {
			File sdCardFile = Environment.getExternalStorageDirectory();
			String sdCardPath = sdCardFile.getPath();

			motionFilePath = sdCardPath + "/ShizukuTalk/articles/" + article.id + numStr + ".mtn";
			soundFilePath = sdCardPath + "/ShizukuTalk/articles/" + article.id + numStr;
		} else {
			motionFilePath = "/data/data/jp.evvetix.shizuku/articles/" + article.id + numStr
					+ ".mtn";
			soundFilePath = "/data/data/jp.evvetix.shizuku/articles/" + article.id + numStr;
		}

		if (isCache) {
			path = soundFilePath;
		} else {
			WebAccess wa = new WebAccess();

			byte[] data = wa.download(motionURL, motionFilePath);
			if (data == null) {
				live2DManager.getAnimation().errorMotion();

				return;
			}

			new Thread(new Runnable() { // キャッシュ用書き込み
				@Override
				public void run() {
					wa.download(soundURL, soundFilePath);
				}
			}).start();

			path = soundURL;
		}

		motion = live2DManager.getAnimation().loadMotion(motionFilePath, false);

		// A motion that fails to load plays nothing and never reaches onComplete.
		if (motion != null) {
			live2DManager.startVoiceAndMotion(path, false, motion, new Runnable() {
				@Override
				public void run() {
					onComplete();
				}
			});
		}
	}

	/**
	 * Backlog articles play nothing: they clear the list and load the articles older than this id,
	 * and return false without network so the server loop advances.
	 */
	private boolean startArticleType7() {
		if (!articleManager.isNetwork) {
			return false;
		}

		articleManager.resetArticleList();
		articleManager.loadOldArticles(article.id);

		return true;
	}

	/**
	 * Writes into the current article, so start must have been called first.
	 */
	public void setSelect(int num) {
		article.selected = num;
	}

	public int getSelect() {
		// 0 when no article has been started yet; the same value means "no choice".
		return (article!=null)? article.selected : 0;
	}

	/**
	 * Like articleTitle, this needs start to have run, since article begins null.
	 */
	public String articleID() {
		return article.id;
	}

	public String articleTitle() {
		return article.title;
	}
}
