/*
 * Drives the article list screen by downloading a boot file that names the servers, parsing it
 * into ServerInfo, fetching an index JSON from those servers and turning it into parallel Article
 * and ArticleView lists shown on the activity's ListView. Downloads run on the calling thread,
 * while list building is posted through mHandler. Taps and auto-play each start a StreamManager
 * per article, always stopping the previous one first. Scripts and streams call back into this
 * manager for buttons, alerts, read marks and resource-server fallback. init must run before any
 * list is built, and loadBoot must set serverInfo before loadIndex, loadOldArticles or post read
 * it.
 */
package jp.evvetix.shizuku.article;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import jp.evvetix.shizuku.Consts;
import jp.evvetix.shizuku.R;
import jp.evvetix.shizuku.SaveDataManager;
import jp.evvetix.shizuku.live2d.LAppLive2DManager;
import jp.evvetix.shizuku.live2d.view.LAppRenderer;
import jp.evvetix.shizuku.script.ScriptManager;
import jp.evvetix.shizuku.util.Util;
import jp.evvetix.shizuku.util.WebAccess;
import jp.evvetix.shizuku.view.MainActivity;
import jp.live2d.util.Json;

public class ArticleListManager{
	/**
	 * Holds one row per entry of articleList at the same index; the adapter is built on this list,
	 * so rows added here show in the ListView.
	 */
	private ArrayList<ArticleView> articleViewList;																		// リストビューに表示する記事の情報ArrayList
	public LAppLive2DManager live2DMgr;
	/**
	 * Parsed articles after offline filtering; ListView positions index straight into this list.
	 */
	ArrayList<Article> articleList;																							// ArticleのArrayList
	/**
	 * Queue of articles still to auto-play; index 0 is always the next one started and is removed
	 * when it starts.
	 */
	ArrayList<Article> autoPlayList;
	private ListView listView;																								// リストビュー
	private ArticleListAdapter adapter;
	private MainActivity activity;
	private ServerInfo serverInfo = null;

	//	ファイルキャッシュ用データ
	private Bitmap image1 = null;
	/**
	 * image1 through image12 and imageBackLog are decoded lazily in createArticleView the first
	 * time a row needs them and then shared by every row, while the four dot images are decoded
	 * eagerly in init.
	 */
	private Bitmap image2 = null;
	private Bitmap image3 = null;
	private Bitmap image4 = null;
	private Bitmap image5 = null;
	private Bitmap image6 = null;
	private Bitmap image7 = null;
	private Bitmap image8 = null;
	private Bitmap image9 = null;
	private Bitmap image10 = null;
	private Bitmap image11 = null;
	private Bitmap image12 = null;
	private Bitmap imageBackLog = null;
	private Bitmap imageRed = null;
	private Bitmap imageGreen = null;
	private Bitmap imageBlue = null;
	private Bitmap imageLock = null;
	/**
	 * Last downloaded boot data; loadBoot's loops test it to stop at the first server that
	 * answers.
	 */
	private byte[] bootData = null;

	ScriptManager scriptMgr;

	/**
	 * The stream currently playing or loading; every new start stops it first so only one runs at
	 * a time.
	 */
	private StreamManager curStream;
	int currentMonth;
	/**
	 * When false, scripted, notify and back-log articles are dropped from the list and dots show
	 * cache state; onClickItem can switch it back to true.
	 */
	boolean isNetwork;

	private SharedPreferences sp;
	GoogleAnalyticsTracker tracker = null;

	/**
	 * Created on the constructing thread, so runnables posted here run on that thread's looper;
	 * list and adapter changes go through it.
	 */
	Handler mHandler = new Handler();


	/**
	 * Only stores references; init must still be called before the list or the script manager is
	 * used.
	 */
	public ArticleListManager(LAppLive2DManager live2dMgr, MainActivity main) {
		live2DMgr = live2dMgr;
		activity = main;
		sp = SaveDataManager.getSharedPreference(activity);

	}

	public void setNetworkEnable(boolean v){
		isNetwork = v;
	}

	public ListView getList(){
		return listView;
	}

	// ファイルからデータを読み込み,byte[]を返す関数
	public byte[] fileLoad(String path) {
		byte[] ret = null;
		// Sizes the buffer from available() and fills it with a single read; a missing file or
		// read error is printed and yields null, and an empty file yields a zero-length array,
		// which callers test for.
		try (FileInputStream fileInputStream = new FileInputStream(new File(path))) {
			ret = new byte[fileInputStream.available()];
			fileInputStream.read(ret);
			return ret;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	//	初期化
	public void init(){
		tracker = GoogleAnalyticsTracker.getInstance();

		// The script manager receives this manager, and doScript, addButton and closeLua all go
		// through the instance made here.
		scriptMgr = new ScriptManager(this, live2DMgr);
		scriptMgr.init();

		articleViewList = new ArrayList<ArticleView>();
		// The adapter wraps articleViewList itself, so rows added later by createArticlesList
		// appear once the adapter is set on the list.
		adapter = new ArticleListAdapter(activity , R.layout.articles, articleViewList);

		listView = (ListView)activity.findViewById(R.id.list);

		Resources r = activity.getResources();
		imageRed = BitmapFactory.decodeResource(r, R.drawable.dot_red);
		imageGreen = BitmapFactory.decodeResource(r, R.drawable.dot_green);
		imageBlue = BitmapFactory.decodeResource(r, R.drawable.dot_blue);
		imageLock = BitmapFactory.decodeResource(r, R.drawable.dot_rock);

	}

	public void resetArticleList(){
		// Clearing runs through mHandler like list building does; articleList may still be null if
		// no list was ever built.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				adapter.clear();	// ArrayAdapterのデータをクリア
				articleViewList.clear();
				if(articleList != null)	articleList.clear();
			}
		});
	}

	//	JsonデータからList用データを作成
	public void createArticlesList(byte[] jsonData){
		Json.Value articlesJSON;
		Article article;
		ArticleView articleView;

		articlesJSON = Json.parseFromBytes(jsonData);
		articleList = ArticleCreator.parse(articlesJSON, sp, SaveDataManager.getCacheSharedPreference(activity));

		// Calendar.MONTH counts from zero, so adding 1 gives a month from 1 to 12.
		currentMonth = Calendar.getInstance().get(Calendar.MONTH) + 1;

		//	リストの用意
		for(int i = 0; i < articleList.size(); i++){
			article = articleList.get(i);

			// 非通信状態の場合はtype 7・3・8の記事をリストから除く
			if(!isNetwork && (article.type == Article.ARTICLE_TYPE_BACK_LOG || article.type == Article.ARTICLE_TYPE_SCRIPT || article.type == Article.ARTICLE_TYPE_SCRIPT_NOTIFY) ){
				// Removing and stepping i back rescans the same index, so articleList and
				// articleViewList stay aligned by position; removing item 2 of 5 shifts the old
				// item 3 into index 2, which is checked next.
				articleList.remove(i);
				i--;
			}else{
				articleView = createArticleView(article);
				articleViewList.add(articleView);
			}
		}
		// Setting the adapter after filling articleViewList makes the ListView show the whole new
		// list at once.
		listView.setAdapter(adapter);
	}

	private ArticleView createArticleView(Article article){

		ArticleView articleView = new ArticleView();
		Resources r = activity.getResources();

		// Dot rules are checked in order and the first match wins: back logs get none; offline
		// rows are green if cached and red if not; online rows are locked unless free or
		// subscribed, then blue for unread uncached, green for unread cached and none once read.
		if(article.type == Article.ARTICLE_TYPE_BACK_LOG){
			articleView.setDotImage(null);
		}else if(!isNetwork && article.isCache){
			articleView.setDotImage(imageGreen);
		}else if(!isNetwork && !article.isCache){
			articleView.setDotImage(imageRed);
		}else if(!article.isFree && !article.isSubscription){
			articleView.setDotImage(imageLock);
		}else if(!article.isRead && !article.isCache){
			articleView.setDotImage(imageBlue);
		}else if(!article.isRead && article.isCache){
			articleView.setDotImage(imageGreen);
		}else{
			articleView.setDotImage(null);
		}
		// Back-log rows show the back-log image and a title built from their month, so month 4
		// gives "4月号".
		if(article.type == Article.ARTICLE_TYPE_BACK_LOG){
			//	画像セット
			if(imageBackLog == null)	imageBackLog = BitmapFactory.decodeResource(r, R.drawable.back_log);
			articleView.setMonthImage(imageBackLog);
			articleView.setBackLog(true);
			articleView.setTITLE(article.month + "月号");
		}else{
			articleView.setBackLog(false);
			articleView.setTITLE(article.title);
		}
		//	画像セット
		if(article.isFree || article.isSubscription){
			//	月号を表示しない
		}else{
			// Only articles that are neither free nor subscribed reach here; months 1 to 12 pick a
			// badge that replaces any back-log image set above, and any other month leaves the
			// image unchanged.
			switch(article.month){
			case 1:
				if(image1 == null)	image1 = BitmapFactory.decodeResource(r, R.drawable.koudoku_01);
				articleView.setMonthImage(image1);
				break;
			case 2:
				if(image2 == null)image2 = BitmapFactory.decodeResource(r, R.drawable.koudoku_02);
				articleView.setMonthImage(image2);
				break;
			case 3:
				if(image3 == null)image3 = BitmapFactory.decodeResource(r, R.drawable.koudoku_03);
				articleView.setMonthImage(image3);
				break;
			case 4:
				if(image4 == null)image4 = BitmapFactory.decodeResource(r, R.drawable.koudoku_04);
				articleView.setMonthImage(image4);
				break;
			case 5:
				if(image5 == null)image5 = BitmapFactory.decodeResource(r, R.drawable.koudoku_05);
				articleView.setMonthImage(image5);
				break;
			case 6:
				if(image6 == null)image6 = BitmapFactory.decodeResource(r, R.drawable.koudoku_06);
				articleView.setMonthImage(image6);
				break;
			case 7:
				if(image7 == null)image7 = BitmapFactory.decodeResource(r, R.drawable.koudoku_07);
				articleView.setMonthImage(image7);
				break;
			case 8:
				if(image8 == null)image8 = BitmapFactory.decodeResource(r, R.drawable.koudoku_08);
				articleView.setMonthImage(image8);
				break;
			case 9:
				if(image9 == null)image9 = BitmapFactory.decodeResource(r, R.drawable.koudoku_09);
				articleView.setMonthImage(image9);
				break;
			case 10:
				if(image10 == null)image10 = BitmapFactory.decodeResource(r, R.drawable.koudoku_10);
				articleView.setMonthImage(image10);
				break;
			case 11:
				if(image11 == null)image11 = BitmapFactory.decodeResource(r, R.drawable.koudoku_11);
				articleView.setMonthImage(image11);
				break;
			case 12:
				if(image12 == null)image12 = BitmapFactory.decodeResource(r, R.drawable.koudoku_12);
				articleView.setMonthImage(image12);
				break;
			}
		}
		// setDATE trims the first five characters, so article.date must be at least five
		// characters long.
		articleView.setDATE(article.date);
		articleView.setGENRE(article.genre);

		return articleView;
	}


	public void onClickItem(AdapterView<?> parent, View view, int position, long id){

		// position indexes articleList directly, which holds because createArticlesList keeps it
		// aligned with the rows.
		Article article = articleList.get(position);
		// An uncached article while offline gets one live connectivity check: still offline plays
		// the error motion and stops any stream, while a restored connection switches isNetwork on
		// and plays normally.
		if(!article.isCache && !isNetwork){//　非通信状態でクリックしたものがキャッシュの無い記事なら
			if(!WebAccess.isConnected(activity)){
				if(curStream != null)	curStream.stop();	// ファイルを読み込み中ならば終了させる。
				live2DMgr.getAnimation().errorMotion();
				return;
			}else{
				// ネット状態に戻っていたら
				isNetwork = true;
			}
		}

		// Any earlier stream is stopped and the main motion halted before the new StreamManager
		// starts, so two articles never play over each other.
		if(curStream != null)	curStream.stop();	// ファイルを読み込み中ならば終了させる。

		live2DMgr.getAnimation().stopMainMotion();
		curStream = new StreamManager(live2DMgr, this);
		curStream.start(article);

	}



	private void loadBoot(boolean isSub){
		byte[] data = null;
		WebAccess bootWeb = new WebAccess();
		try {

			if(isSub){
				// isSub chooses both the analytics session and which boot URL list is tried.
				tracker.startNewSession("UA-XXXXXXXX-3", 60, activity);
				// URLs are tried in order; download writes to Consts.BOOT_FILE, and the first
				// non-null result ends the loop, so bootData doubles as the success flag.
				for(int i = 0; i < Consts.BOOT_SPECIAL_URL.length; i++){
					// もし、bootserverからブートファイルがとれなかった場合は
					// boot_urlに登録されている次のサーバーへアクセスする
					bootData = bootWeb.download(Consts.BOOT_SPECIAL_URL[i], Consts.BOOT_FILE);
					if(bootData != null)	break;
					bootWeb.close();
				}
			}else{
				tracker.startNewSession("UA-XXXXXXXX-2", 60, activity);
				for(int i = 0; i < Consts.BOOT_URL.length; i++){
					// もし、bootserverからブートファイルがとれなかった場合は
					// boot_urlに登録されている次のサーバーへアクセスする
					bootData = bootWeb.download(Consts.BOOT_URL[i], Consts.BOOT_FILE);
					if(bootData != null)	break;
					bootWeb.close();
				}
			}

			// When every server failed, serverInfo keeps whatever it held before, which is null on
			// a first run.
			if(bootData == null){
				bootWeb.close();
				return;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		bootWeb.close();

		// The server list is parsed from the saved file rather than from the returned bytes.
		data = fileLoad(Consts.BOOT_FILE);
		if(data != null && data.length != 0){
			setupServerInfo(data);
		}
	}

	// InfoServerを設定
	private void setupServerInfo(byte[] bootData){
		Json.Value buf = null;
		if(bootData != null) {
			buf = Json.parseFromBytes(bootData);
			// createWithJson returns null when a required server list is missing, which leaves
			// serverInfo null.
			serverInfo = ServerInfo.createWithJson(buf);
		}
	}

	// IndexServerからIndex.jsonを取得し、配置する
	public void loadIndex(){
		byte[] data = null;
		WebAccess indexWeb = new WebAccess();
		try {
			// Servers are tried in infoServers order until one returns data; a null serverInfo
			// throws here and is caught below, leaving data null.
			for(int i = 0; i < serverInfo.infoServers.size(); i++){
				// もし、info_serverからindexファイルがとれなかった場合は
				// info_serversに登録されている次のサーバーへアクセスする
				data = indexWeb.download(serverInfo.infoServers.get(i) + "index.json",
						Consts.INDEX_FILE);
				if(data != null)	break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		if(data == null){
			indexWeb.close();
		}else{
			indexWeb.close();

			// Only reading the saved file and building the list are posted to mHandler, so network
			// work stays on the calling thread; a parse failure shows a toast instead of
			// propagating.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					byte[] data = fileLoad(Consts.INDEX_FILE);
					if(data != null && data.length != 0){
						try {
							createArticlesList(data);
						} catch (Exception e) {
							Toast.makeText(activity, "記事の読み込みに失敗しました", Toast.LENGTH_LONG).show();
							e.printStackTrace();
						}
					}
				}
			});
		}
	}


	/**
	 * Boot runs before index because loadIndex reads the serverInfo that loadBoot sets; an
	 * exception from either step is printed and swallowed.
	 */
	public void initArticleWithNetwork(boolean isSub){
		try {

			// ブートファイル取得
			loadBoot(isSub);
			// インデックスファイル取得
			loadIndex();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void initArticleWithNoNetwork(){
		// Offline start reuses the index file saved by the last loadIndex; with no saved file
		// nothing is built.
		final byte[] data = fileLoad(Consts.INDEX_FILE);
		if(data != null){
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					createArticlesList(data);
				}
			});
		}
	}


	// 指定されたindexファイルのダウンロード
	public void loadOldArticles(final String id){

		byte[] data = null;
		WebAccess indexWeb = new WebAccess();
		// Each old index id gets its own file, so downloading one does not overwrite the current
		// index file.
		final String filePath = "/data/data/jp.evvetix.shizuku/index_" + id + ".json";
		try {
			for(int i = 0; i < serverInfo.infoServers.size(); i++){
				// もし、info_serverからindexファイルがとれなかった場合は
				// info_serversに登録されている次のサーバーへアクセスする
				data = indexWeb.download(serverInfo.infoServers.get(i) + "index_" + id + ".json" ,
						filePath);
				if(data != null)	break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		if(data == null){
			indexWeb.close();
		}else{
			indexWeb.close();

			mHandler.post(new Runnable() {
				@Override
				public void run() {
					byte[] data = fileLoad(filePath);
					if(data != null && data.length != 0){
						// Unlike in loadIndex, a parse error here is not caught, and a successful
						// build also asks the activity to show the list.
						createArticlesList(data);
						activity.appearList();
					}
				}
			});
		}

	}

	public String getHomePageAddress(){
		// Falls back to a fixed address when boot data is missing or lacked a homepage.
		if (serverInfo != null && serverInfo.homepage != null) {
			// サーバーから受け取ったホームページアドレスを返す
			return serverInfo.homepage;
		} else {
			// 何かの問題がおきていたら、ローカルに保持したものを返す
			return "http://www.talkapp.example/i";
		}
	}

	/**
	 * Index of the resource server last returned, shared by the two methods below.
	 */
	int count = 0;

	// リストの中で一番優先度の高い音声・アニメーションサーバーを返す
	public String getResourceServer(){
		// Calling this restarts the fallback sequence: with servers A, B and C, it returns A, and
		// later getNextResourceServer calls return B, C and then null.
		count = 0;
		if(serverInfo!= null && serverInfo.resServers != null && serverInfo.resServers.size() != 0){
			return serverInfo.resServers.get(0);
		}else{
			return null;
		}
	}

	// リストの次に優先度の高い音声・アニメーションサーバーを返す
	public String getNextResourceServer() {
		count++;
		if(serverInfo!= null && serverInfo.resServers != null && serverInfo.resServers.size() > count){
			return serverInfo.resServers.get(count);
		}else{
			return null;
		}
	}


	public boolean canPlay(int position){
		Article a = articleList.get(position);
		// Playable when online, when the article is cached, or when a live check finds a
		// connection now.
		return isNetwork || a.isCache || WebAccess.isConnected(activity);
	}

	public int getYear(int position){
		Article a = articleList.get(position);
		return a.year;
	}

	public int getMonth(int position){
		Article a = articleList.get(position);
		return a.month;
	}

	//	再生済の記事をarceadyReadに登録する　SharedPreference仕様
	public void onAreadyRead(String id){
		// Marks the article both read and cached in preferences, then sets the in-memory flag and
		// clears its dot; the loop stops at the first matching id.
		SaveDataManager.setAreadyRead(sp, id, true);
		SaveDataManager.setCache(SaveDataManager.getCacheSharedPreference(activity), id, true);
		Article a;
		for(int i = 0; i < articleList.size(); i++){
			a = articleList.get(i);
			if(a.id.equals(id)){
				a.isRead = true;
				articleViewList.get(i).setDotImage(null);
				break;
			}
		}
	}

	//	再生済の記事をarceadyReadに登録する　SharedPreference仕様
	public void onAreadyReadScript(String id){
		// Unlike onAreadyRead, only the read preference is set; the cache flag and the Article's
		// isRead stay as they were, while the row's dot is still cleared.
		SaveDataManager.setAreadyRead(sp, id, true);
		for(int i = 0; i < articleList.size(); i++){
			if(articleList.get(i).id.equals(id)){
			articleViewList.get(i).setDotImage(null);
			break;
			}
		}
	}

	public void addButtons(ArrayList<String> list, Runnable runnable){
		activity.addButtons(list, runnable);
	}

	public void setSelect(int num){
		if(curStream != null)	curStream.setSelect(num);
	}

	public void post(String data) {
		// Sends these form fields to the first post server only, so serverInfo must hold at least
		// one; articleID is the text "null" when no stream exists.
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("app","ShizukuTalk for Android ver" + Util.getVersion(activity));
		map.put("userID", "" + SaveDataManager.getUserID(sp));
		if(curStream != null){
			map.put("articleID", curStream.articleID());
		}else{
			map.put("articleID", "null");
		}
		map.put("data",data);
		WebAccess wa = new WebAccess();
		wa.post(serverInfo.postServers.get(0), map);
	}

	public String getTwitterMessage(){
		if(curStream == null)	return "";
		return "「" + curStream.articleTitle() + "」について";
	}

	public boolean startAutoPlay(){
		autoPlayList = new ArrayList<Article>();
		if(articleList != null){
			// Walks articleList from the last index down, so the highest position is queued first;
			// read, scripted, notify and back-log articles are skipped, as are those neither free
			// nor subscribed.
			int n = articleList.size() - 1;
			for(int i = n; i >= 0; i--){
				Article item = articleList.get(i);
				if(item.isRead)	continue;
				if(item.type == Article.ARTICLE_TYPE_SCRIPT || item.type == Article.ARTICLE_TYPE_SCRIPT_NOTIFY || item.type == Article.ARTICLE_TYPE_BACK_LOG)	continue;
				if(item.isFree || item.isSubscription){
					autoPlayList.add(item);
				}
			}
		}else{
			Log.w("shizuku no jikan", "再生可能な記事がありません");
			return false;
		}

		if(autoPlayList.size() != 0){
			// The flag must be set before startAutoPlayArticle, which does nothing while it is
			// false.
			activity.isAutoPlaying = true;
			startAutoPlayArticle();
			return true;
		}else{
			return false;
		}
	}

	private void startAutoPlayArticle(){
		if(activity.isAutoPlaying){
			if(autoPlayList.size() == 0){
				return;
			}
			if(curStream != null)	curStream.stop();	// ファイルを読み込み中ならば終了させる。

			curStream = new StreamManager(live2DMgr, this);
			// Each completed article re-enters this method, so playback chains through the queue
			// until it empties or isAutoPlaying is cleared.
			curStream.setOnCompleteListener(new Runnable() {
				// 再生完了した時に実行するrunnable(自動再生中なら次の記事を自動にスタートさせる)
				@Override
				public void run() {
					startAutoPlayArticle();
				}
			});

			// ここに到達した時点でリスト内には再生する記事がまだ残っている
			if(!LAppRenderer.flgAutoPlay){
				curStream.start(autoPlayList.get(0));
				autoPlayList.remove(0);
			}

			live2DMgr.setArticleListManager(this);
		}
	}

	public void  autoPlay(){
		// Needs the stream made by startAutoPlayArticle and a non-empty queue; otherwise get(0) or
		// the null stream throws.
		curStream.start(autoPlayList.get(0));
		autoPlayList.remove(0);
	}

	public void stopAutoPlay(){
		if(autoPlayList != null){
			// Emptying the queue makes the next completion callback return at its size check,
			// ending the chain after the current article.
			autoPlayList.clear();
		}
	}

	public void doScript(byte[] code){
		if(code == null){
			Log.d("shizuku no jikan", "スクリプトがnull");
			return;
		}
		try {
			// Script bytes are decoded as UTF-8 before evaluation, and a null script is only
			// logged.
			scriptMgr.doString(new String(code, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	public void closeLua(){
		if(scriptMgr != null){
			scriptMgr.close();
		}
	}

	public void modal() {
		// Touch is disabled on both the activity and the Live2D manager, so neither reacts until
		// cancelModal re-enables both.
		activity.enableTouch = false;
		live2DMgr.setEnableTouch(false);
	}

	public void cancelModal() {
		activity.enableTouch = true;
		live2DMgr.setEnableTouch(true);
	}

	public String getAppVersion() {
		return Util.getVersion(activity);
	}

	public void alert(String text) {
		Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
	}

	public int getUserID(){
		SharedPreferences sp = SaveDataManager.getSharedPreference(activity);
		return SaveDataManager.getUserID(sp);
	}

	public void addButton(String str, int no) {
		// The tapped button runs the script function named from the stream's current selection, so
		// selection 2 calls onClick_2(); a selection of 0 is only logged and the call is still
		// made.
		activity.addButton(str, no, new Runnable() {
			@Override
			public void run() {
				// 選択肢が無効だと通知
				// (選択肢の数字が0の時 それは無効な選択肢をしこまれた時)
				if(curStream.getSelect() == 0){
					Log.w("shizuku no jikan", "無効な選択肢 : " + curStream.getSelect());
				}
				scriptMgr.doString("onClick_" + curStream.getSelect() + "()");
			}
		});
	}

	public void openURL(String url){
		 Intent intentWeb = new Intent(Intent.ACTION_VIEW,
                 Uri.parse(url));
		 activity.startActivity(intentWeb);
	}

	public boolean isSkipSelect() {
		// Choices are skipped only while auto-playing and only when the saved preference enables
		// it.
		if(activity.isAutoPlaying){
			SharedPreferences sp = SaveDataManager.getSharedPreference(activity);
			if(SaveDataManager.isSelectSkip(sp)){
				return true;
			}else{
				return false;
			}
		}else{
			return false;
		}
	}

	public boolean isBackLog(int position){
		Article a = articleList.get(position);
		return (a.type == Article.ARTICLE_TYPE_BACK_LOG);
	}

	public void stopTracker(){
		try {
			if(tracker != null){
				tracker.stopSession();
			}else{
				Log.d("", "trackerがnull   @ArticleListManager");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public boolean isFree(int position){
		Article a = articleList.get(position);
		// Counts subscribed articles as free, matching the checks that hide month badges and allow
		// auto-play.
		return (a.isFree || a.isSubscription);
	}

}
