/*
 * Runs Lua source with luaj in one shared Globals table, which exposes the article and Live2D
 * managers as the Lua globals articleMgr and live2DMgr. init must run before any posted script
 * executes. Every script runs later on the main thread, so variables set by one script stay
 * visible to the next.
 */
package jp.evvetix.shizuku.script;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.luaj.vm2.Globals;
import org.luaj.vm2.LuaError;
import org.luaj.vm2.lib.jse.CoerceJavaToLua;
import org.luaj.vm2.lib.jse.JsePlatform;

import jp.evvetix.shizuku.article.ArticleListManager;
import jp.evvetix.shizuku.live2d.LAppLive2DManager;

/**
 * スクリプト記事(type 3)のLuaをluajで実行する
 */
public class ScriptManager {
	private ArticleListManager articleMgr;
	private LAppLive2DManager live2DMgr;
	private Globals globals;
	private Handler mHandler = new Handler(Looper.getMainLooper());

	public ScriptManager(ArticleListManager articleMgr, LAppLive2DManager live2DMgr) {
		this.articleMgr = articleMgr;
		this.live2DMgr = live2DMgr;
	}

	// Luaのグローバルを作り、スクリプトから管理クラスを使えるようにする
	public void init() {
		globals = JsePlatform.standardGlobals();
		globals.set("articleMgr", CoerceJavaToLua.coerce(articleMgr));
		globals.set("live2DMgr", CoerceJavaToLua.coerce(live2DMgr));
	}

	// Viewを触るのでメインスレッドで、毎回同じグローバルで実行する
	public void doString(final String code) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				try {
					// Compiles the chunk and calls it with no arguments; a Lua error is logged,
					// and scripts still queued run as usual.
					globals.load(code).call();
				} catch (LuaError e) {
					Log.d("shizuku no jikan", "スクリプトエラー : " + e.getMessage());
				}
			}
		});
	}

	public void close() {
		globals = null;
	}
}
