/*
 * Runs the single main screen: a startup logo and welcome voice, a Live2D model view, a slide-in
 * article list with its control buttons, an optional ad banner, and a row of choice buttons built
 * on demand. onCreate builds everything in order, with managers before the model and the model
 * before the article data. It then starts the index load on a worker thread. The logo is removed
 * only after both that load and the welcome voice have finished. The shared enableTouch flag gates
 * every handler and is cleared while a list slide runs. The shared timer and count fields drive
 * the model's horizontal slide in step with the list.
 */
package jp.evvetix.shizuku.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.TextView;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import jp.evvetix.shizuku.R;
import jp.evvetix.shizuku.SaveDataManager;
import jp.evvetix.shizuku.article.ArticleListManager;
import jp.evvetix.shizuku.live2d.LAppLive2DManager;
import jp.evvetix.shizuku.live2d.model.LAppModel;
import jp.evvetix.shizuku.live2d.motion.LAppAnimation;
import jp.evvetix.shizuku.live2d.view.LAppGLView;
import jp.evvetix.shizuku.live2d.view.LAppRenderer;
import jp.evvetix.shizuku.util.SoundEffectsManager;
import jp.evvetix.shizuku.util.Util;
import jp.evvetix.shizuku.util.WebAccess;

/**
 * メインのActivity
 * 全てのメインの処理はこの中で実行される。
 */
public class MainActivity extends Activity
{
    /**
     * Tracks whether the playback toggle is in its playing state; the playback button's click and
     * item selection both read it to decide whether to stop playback first.
     */
    public boolean isAutoPlaying = false;
    /**
     * Static flag read in onResume; when true, the article data is reloaded each time the activity
     * comes back to the foreground.
     */
    public static boolean reset = false;

    Animation animMoveIn, animMoveOut;
    /**
     * True while the list panel is shown or sliding in, and false while it is hidden or sliding
     * out. The hide button acts only when this is true and the show button only when it is false,
     * so the same slide can't be started twice.
     */
    boolean isAppearList = true;

    /**
     * Timer for the current model slide, shared by viewMoveToRight and viewMoveToLeft. Each
     * cancels the one already running before starting its own, and a slide sets it to null itself
     * when it reaches its end.
     */
    Timer timer = null;
    /**
     * Current horizontal offset of the model, from 0 to 280 in steps of 56, pushed to both
     * LAppModel and LAppRenderer on every tick.
     */
    int count = 0;
    /**
     * Gate for every button and list handler. It is false until onCreate finishes and is cleared
     * during list animations. If onCreate throws before its last step, it stays false and the
     * controls never respond.
     */
    public boolean enableTouch = false;

    /**
     * Plays only the welcome voice. Its completion callback releases it, and onDestroy releases it
     * again.
     */
    final MediaPlayer voiceSound = new MediaPlayer();
    /**
     * Created when the activity is constructed, so it posts to the main thread; reload uses it to
     * start the slide-in animation from its worker thread.
     */
    private Handler reloadHandler = new Handler();

    Bitmap imgAutoOn, imgAutoOff;
    /**
     * Full-screen logo overlay shown until removeLogo runs.
     */
    ImageView image;
    /**
     * Bound to the main thread, because removeLogo can be called from the worker thread or from
     * the player's callback.
     */
    Handler logoHandler = new Handler();

    /**
     * finishLoadIndex and finishHelloVoice are written only inside the two synchronized completion
     * methods.
     */
    boolean finishLoadIndex = false;
    boolean finishHelloVoice = false;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Any Throwable during setup is only logged. Everything set before the failure stays in
        // place, and enableTouch remains false.
        try {
            this.overridePendingTransition(0, 0);
            System.out.println("しずくの時間 for Android version " + Util.getVersion(this));

            super.onCreate(savedInstanceState);
            // Makes the hardware volume keys change the media stream that the voice and effects
            // play on, even when nothing is playing.
            this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

            // userIDがなければ発行する
            SharedPreferences sp = SaveDataManager.getSharedPreference(this);
            // Zero means no ID has been issued yet. A random int seeded with the current time is
            // stored. If nextInt returns 0, the check passes again on the next launch and a new ID
            // is issued.
            if (SaveDataManager.getUserID(sp) == 0) {
                long seed = System.currentTimeMillis();
                Random r = new Random(seed);
                SaveDataManager.setUserID(sp, r.nextInt());
            }

            // フルスクリーン表示
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            // Must run before setContentView, because Android rejects window feature requests once
            // content has been set.
            requestWindowFeature(Window.FEATURE_NO_TITLE);     // タイトルを消す

            // レイアウトの生成
            setContentView(R.layout.main_activity);

            // The logo image is added over the whole frame and stays on top until both startup
            // tasks report completion.
            image = new ImageView(this);
            image.setImageResource(R.drawable.default_shizuku);
            image.setScaleType(ScaleType.FIT_XY);
            FrameLayout frame = (FrameLayout) findViewById(R.id.ainLayout);
            frame.addView(image, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));

            // Starts the welcome voice before the managers are built, so it plays while the model
            // and article data load.
            helloVoice();

            // 管理クラス初期化
            live2DMgr = new LAppLive2DManager(this);
            // Created after live2DMgr because it takes that manager as an argument. createModel
            // also checks live2DMgr before using it.
            articleMgr = new ArticleListManager(live2DMgr, this);
            soundEffectMgr = new SoundEffectsManager(this);

            createModel();
            // Returns at once; the article index loads on a worker thread, which later calls
            // onCompleteLoadIndex.
            createArticlesData();

            // AdMobの生成
            if (!SaveDataManager.isSubscriptionRecently(sp)) {
                FrameLayout fl = (FrameLayout) this.findViewById(R.id.fl_admob);
                AdRequest ar = new AdRequest();
                WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                Display display = wm.getDefaultDisplay();
                int w = display.getWidth();  // deprecated
                AdSize size = AdSize.BANNER;

                // Width picks the ad size. Below 641 it is BANNER, from 641 to 720 it is
                // IAB_BANNER, and from 721 to 799 it is IAB_LEADERBOARD. At 800 or more no branch
                // matches and the BANNER default stays. For example, a width of 720 gives
                // IAB_BANNER.
                if (w < 641) {
                    size = AdSize.BANNER;
                } else if (w < 721) {
                    size = AdSize.IAB_BANNER;
                } else if (w < 800) {
                    size = AdSize.IAB_LEADERBOARD;
                }

                adView = new AdView(this, size, "YOUR_ADMOB_PUBLISHER_ID");
                fl.addView(adView);
                adView.loadAd(ar);
            }

            // ボタンとアニメーションの生成
            btnGear = (ImageButton) findViewById(R.id.gear);
            btnWeb = (ImageButton) findViewById(R.id.web);
            btnRenew = (ImageButton) findViewById(R.id.renew);
            btnPlayBack = (ImageButton) findViewById(R.id.playback);
            btnTweet = (ImageButton) findViewById(R.id.twitter);
            btnDisappear_list = (Button) findViewById(R.id.aList);
            btnAppear_list = (Button) findViewById(R.id.daList);

            note = (FrameLayout) findViewById(R.id.linearLayout2);
            // The same two Animation objects are reused by reload, disappearList and appearList.
            // Each call replaces the listener, so only the latest caller's callbacks run.
            animMoveOut = AnimationUtils
                    .loadAnimation(this, R.anim.translate);
            animMoveIn = AnimationUtils
                    .loadAnimation(this, R.anim.etalsnart);


            // 設定画面のイベント
            btnGear.setOnClickListener(new OnClickListener() {
                public void onClick(View viewGear) {
                    if (enableTouch) {
                        Intent intentGear = new Intent(MainActivity.this, SettingActivity.class);
                        MainActivity.this.startActivity(intentGear);
                    }
                }
            });

            // ホームページへ飛ぶイベント
            btnWeb.setOnClickListener(new OnClickListener() {
                public void onClick(View viewWeb) {
                    if (enableTouch) {
                        try {
                            // Opens the home page address from articleMgr with the default handler
                            // for that URI. If no activity can handle it, the failure is only
                            // logged.
                            Intent intentWeb =
                                    new Intent(Intent.ACTION_VIEW,
                                            Uri.parse(articleMgr.getHomePageAddress()));
                            MainActivity.this.startActivity(intentWeb);
                        } catch (Throwable e) {
                            Log.d("shizuku no jikan", "fatal error");
                        }
                    }
                }
            });

            // もう1回読み込ませるイベント
            btnRenew.setOnClickListener(new OnClickListener() {
                public void onClick(View viewRenew) {
                    // A reload needs a network connection and touch enabled. Without a connection,
                    // the tap does nothing.
                    if (WebAccess.isConnected(getApplicationContext())) {
                        if (enableTouch) {
                            try {
                                reload();
                            } catch (Throwable e) {
                                Log.d("shizuku no jikan", "fatal error");
                            }
                        }
                    }
                }
            });

            // シェアボタン
            btnTweet.setOnClickListener(new OnClickListener() {
                public void onClick(View viewRenew) {
                    if (enableTouch) {
                        try {
                            String twt;
                            // Locale.JAPAN matches only the ja_JP locale exactly. Only then is the
                            // article message added after the hashtag. Every other locale shares
                            // the bare hashtag text.
                            if (Locale.JAPAN.equals(Locale.getDefault())) {
                                // ツイート準備
                                twt = "http://twitter.com/intent/tweet?text=%23shizuku_no_jikan" + articleMgr.getTwitterMessage();
                            } else {
                                twt = "http://twitter.com/intent/tweet?text=%23shizuku_no_jikan";
                            }
                            Intent intentWeb =
                                    new Intent(Intent.ACTION_VIEW,
                                            Uri.parse(twt));
                            MainActivity.this.startActivity(intentWeb);
                        } catch (Throwable e) {
                            Log.d("shizuku no jikan", "fatal error");
                        }
                    }
                }
            });

            // 自動再生の開始・停止
            btnPlayBack.setOnClickListener(new OnClickListener() {
                public void onClick(View viewRenew) {
                    if (WebAccess.isConnected(getApplicationContext())) {
                        if (enableTouch) {
                            try {
                                // Toggles playback. The renderer flag is set before startAutoPlay,
                                // which clears it again when articleMgr has nothing to play.
                                if (isAutoPlaying) {
                                    stopAutoPlay();
                                } else {
                                    LAppRenderer.flgAutoPlay = true;
                                    soundEffectMgr.articleSelected();
                                    startAutoPlay();
                                }
                            } catch (Throwable e) {
                                Log.d("shizuku no jikan", "fatal error");
                            }
                        }
                    }
                }
            });

            //リスト表示部分を消すためのボタンイベント
            btnDisappear_list.setOnClickListener(new OnClickListener() {
                public void onClick(View viewGear) {
                    // Hides the list, then slides the model right into the space the list leaves.
                    if (enableTouch && isAppearList) {
                        try {
                            disappearList();
                            viewMoveToRight();
                        } catch (Throwable e) {
                            Log.d("shizuku no jikan", "fatal error");
                        }
                    }
                }
            });

            //リスト表示部分を出すためのボタンイベント
            btnAppear_list.setOnClickListener(new OnClickListener() {
                public void onClick(View viewGear) {
                    // Shows the list and slides the model back to offset 0.
                    if (enableTouch && !isAppearList) {
                        try {
                            appearList();
                            viewMoveToLeft();
                        } catch (Throwable e) {
                            Log.d("shizuku no jikan", "fatal error");
                        }
                    }
                }
            });

            //リストビューにリスナーを登録
            articleMgr.getList().setOnItemClickListener(new OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent,
                                        View view, int position, long id) {
                    if (enableTouch) {
                        try {
                            // Items that canPlay rejects are ignored. A free item plays at once.
                            // Any other item opens the purchase screen, passing its year and month
                            // as the YEAR and MONTH extras.
                            if (articleMgr.canPlay(position)) {
                                if (articleMgr.isFree(position)) {
                                    if (isAutoPlaying) {
                                        stopAutoPlay();
                                    }

                                    // Touch stays off until the list's slide-out ends, when
                                    // disappearList turns it back on.
                                    enableTouch = false; // タッチ無効

                                    disappearList(); // リストを消す!!

                                    // バックログ以外はモデルを右に移動
                                    if (!articleMgr.isBackLog(position)) {
                                        viewMoveToRight();
                                    }

                                    soundEffectMgr.articleSelected();

                                    // Stops the current main motion and starts the waiting motion
                                    // before articleMgr starts the chosen article.
                                    live2DMgr.getAnimation().stopMainMotion();
                                    live2DMgr.getAnimation().waitMotion();

                                    // アイテムクリック起動
                                    articleMgr.onClickItem(parent, view, position, id);
                                }
                                // 課金記事をクリックした場合
                                else {
                                    Intent intent = new Intent(MainActivity.this, PurchaseActivity.class);
                                    intent.putExtra("YEAR", articleMgr.getYear(position));
                                    intent.putExtra("MONTH", articleMgr.getMonth(position));
                                    startActivity(intent);
                                }
                            }
                        } catch (Throwable e) {
                            Log.d("shizuku no jikan", "fatal error");
                        }
                    }
                }
            });

            // Trims the article cache against the user's size setting on each creation, after the
            // UI is built.
            manageCache();

            enableTouch = true;

        } catch (Throwable e) {
            Log.e("shizuku no jikan", "初期化失敗\t\t@MainActivity");
        }
    }


    /**
     * The cache size setting is the seek bar's step (0..6: 最小 = 0, 1MB, 5MB, 10MB, 50MB, 100MB,
     * 制限しない = no limit), in decimal megabytes, e.g. 50MB is 50,000,000 bytes. When
     * the article folder is over that, entries are deleted one by one, re-measuring after each,
     * until the total drops below the limit.
     */
    private void manageCache(){
        //sharedPreferenceの読み込み
        SharedPreferences sp = SaveDataManager.getSharedPreference(this);

        // The array element is a long, so the product is computed in long. For setting 6,
        // Long.MAX_VALUE is divided by 1000 twice and then multiplied back by 1000*1000. Integer
        // division rounds down, so the result stays at or below Long.MAX_VALUE and does not
        // overflow.
        long max = new long[]{0, 1, 5, 10, 50, 100, Long.MAX_VALUE / 1000 / 1000}[SaveDataManager.getCacheSize(sp)]*1000*1000;

        File articleFile;
        // Uses the articles folder on external storage when it is mounted; otherwise it uses the
        // app's private data folder.
        if(Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {
            File sdCardFile = Environment.getExternalStorageDirectory();
            String sdCardPath = sdCardFile.getPath();
            articleFile = new File(sdCardPath+ "/ShizukuTalk/articles");
        }else{
            articleFile = new File("/data/data/jp.evvetix.shizuku/articles");
        }


        try {
            long fileSize = Util.getFileSize(articleFile);
            if(max < fileSize){
                // Once the folder is over the limit, clearCache runs before any entries are
                // deleted.
                SaveDataManager.clearCache(this);
                File[] files = articleFile.listFiles();
                // Deletes entries in the order listFiles returns them. The folder is measured
                // again after each delete, and the loop stops once it is strictly under max.
                for(int i=0; i<files.length; ++i){
                    Util.deleteFile(files[i]);

                    fileSize = Util.getFileSize(articleFile);
                    if(max > fileSize){
                        break;
                    }
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Destroys the banner made in onCreate; adView is set only when that ad branch ran.
     */
    void AdErasing() {
        adView.destroy();
    }

    /**
     * 起動時のボイス再生
     */
    private void helloVoice() {
        // Puts the player back in its idle state so a data source can be set.
        voiceSound.reset();

        try {
            AssetFileDescriptor assetFileDescritor =
                    this.getAssets().openFd("welcome_1.mp3");
            // The asset sits inside the APK, so its descriptor, start offset and length are all
            // passed. The descriptor can be closed once setDataSource has taken it.
            voiceSound.setDataSource(assetFileDescritor.getFileDescriptor(), assetFileDescritor.getStartOffset(), assetFileDescritor.getLength());
            assetFileDescritor.close();
            // prepare blocks the calling thread until the clip is ready, then playback starts at
            // once.
            voiceSound.prepare();
            voiceSound.start();

            // When playback ends, the listener stops and releases the player, then reports
            // completion. If any of the three caught exceptions occurs, onCompleteHelloVoice is
            // never called from here.
            voiceSound.setOnCompletionListener(new OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    voiceSound.stop();
                    voiceSound.setOnCompletionListener(null);
                    voiceSound.release();
                    MainActivity.this.onCompleteHelloVoice();
                }
            });
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * アプリが再開された時に呼ばれる。
     */
    protected void onResume() {
        super.onResume();
        try {
            if (MainActivity.reset) {
                this.reloadArticleData();
            }

            if (adView != null) {
                // The banner was hidden in onPause. It is shown again 500 ms after resuming; the
                // daemon timer's task posts to a Handler made here on the main thread, because
                // views must change on that thread.
                Timer timer = new Timer(true);
                final Handler handler = new Handler();
                TimerTask timerTask = new TimerTask() {
                    @Override
                    public void run() {
                        handler.post(new Runnable() {
                            public void run() {
                                adView.setVisibility(View.VISIBLE);
                            }
                        });
                    }
                };
                timer.schedule(timerTask, 500);
            }

            if (live2DMgr != null) {
                // Restarts the model animation that onPause stopped.
                live2DMgr.startAnimation();
            }

        } catch (Throwable e) {
            Log.d("shizuku no jikan", "fatal error");
        }
    }

    /**
     * アプリを一時停止する時に呼ばれる。
     */
    protected void onPause() {
        super.onPause();
        try {
            if (adView != null) {
                // Hides the banner, stops the model animation and voice, and stops every motion in
                // the static main motion manager, so nothing keeps playing in the background.
                adView.setVisibility(View.INVISIBLE);
            }
            if (live2DMgr != null) {
                live2DMgr.stopAnimation();
            }
            live2DMgr.stopVoice();

            LAppAnimation.mainMotionMgr.stopAllMotions();

        } catch (Throwable e) {
            Log.d("shizuku no jikan", "fatal error");
        }
    }

    /**
     * Returning true marks every touch that reaches the activity as handled.
     */
    public boolean onTouchEvent(MotionEvent event) {
        // タッチイベントは常に消費する
        return true;
    }

    /**
     * もう一度読み込むボタンが押された時に動く。
     */
    public void reload() {
        // Slides the list out, reloads the data, then slides it back in. Touch stays off for the
        // whole sequence and comes back on only when the slide-in ends.
        isAppearList = false;
        enableTouch = false;
        live2DMgr.setEnableTouch(false);

        animMoveOut
                .setAnimationListener(new AnimationListener() {
                    public void onAnimationStart(Animation animation) {
                    }

                    public void onAnimationRepeat(Animation animation) {
                    }

                    public void onAnimationEnd(Animation animation) {
                        // The reload runs on a new thread so loading the index stays off the main
                        // thread. The slide-in is then posted back through reloadHandler.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // The slide-in listener is set before the animation starts, so its
                                // end callback is the one that turns touch back on.
                                animMoveIn.setAnimationListener(new AnimationListener() {
                                    public void onAnimationStart(Animation animation) {
                                    }

                                    public void onAnimationRepeat(Animation animation) {
                                    }

                                    public void onAnimationEnd(Animation animation) {
                                        isAppearList = true;
                                        enableTouch = true;
                                        live2DMgr.setEnableTouch(true);
                                    }
                                });

                                reloadArticleData();

                                reloadHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        note.startAnimation(animMoveIn);
                                    }
                                });
                            }
                        }).start();

                    }
                });
        note.startAnimation(animMoveOut);
    }

    /**
     * リストが消された時に動く。
     */
    public void disappearList() {
        // Marks the list hidden at once. The controls are hidden only when the slide-out finishes,
        // so they stay visible while it moves.
        isAppearList = false;
        enableTouch = false;
        live2DMgr.setEnableTouch(false);

        animMoveOut
                .setAnimationListener(new AnimationListener() {
                    public void onAnimationStart(Animation animation) {
                    }

                    public void onAnimationRepeat(Animation animation) {
                    }

                    public void onAnimationEnd(Animation animation) {
                        enableTouch = true;
                        live2DMgr.setEnableTouch(true);

                        visibilityChange(false);
                    }
                });
        note.startAnimation(animMoveOut);
    }


    /**
     * Unlike the slide-out, the controls are made visible as soon as the slide-in starts, so the
     * list can be seen as it moves in. Touch stays off until it ends.
     */
    public void appearList() {
        isAppearList = true;
        enableTouch = false;
        live2DMgr.setEnableTouch(false);

        animMoveIn
                .setAnimationListener(new AnimationListener() {
                    public void onAnimationStart(Animation animation) {
                        visibilityChange(true);
                    }

                    public void onAnimationRepeat(Animation animation) {
                    }

                    public void onAnimationEnd(Animation animation) {
                        enableTouch = true;
                        live2DMgr.setEnableTouch(true);
                    }
                });
        note.startAnimation(animMoveIn);
    }


    /**
     * タイマーを使いModelをX軸に移動する。
     */
    void viewMoveToRight() {
        // Cancels any slide in progress, then restarts from offset 0 whatever the current position
        // is.
        if (timer != null) {
            timer.cancel();
        }
        count = 0;
        LAppModel.setPalamX(count);
        LAppRenderer.setPalamX(count);

        // A daemon timer ticks every 100 ms with no initial delay. Each tick posts to a
        // main-thread Handler, which adds 56. The offsets run 56, 112, 168, 224, 280, so the fifth
        // tick, at about 400 ms, reaches 280 and cancels the timer.
        timer = new Timer(true);
        final Handler handler = new Handler();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    public void run() {
                        count = count + 56;
                        // The offset is clamped to 280 and the timer cleared, so a late tick can't
                        // push past the end.
                        if (count >= 280) {
                            count = 280;
                            if (timer != null) {
                                timer.cancel();
                                timer = null;
                            }
                        }
                        LAppModel.setPalamX(count);
                        LAppRenderer.setPalamX(count);
                    }
                });
            }
        };
        timer.schedule(timerTask, 0, 100);
    }

    /**
     * The reverse of viewMoveToRight: it starts at 280 and subtracts 56 each 100 ms tick, giving
     * 224, 168, 112, 56, 0. It is clamped at 0, where the timer stops.
     */
    void viewMoveToLeft() {
        if (timer != null) {
            timer.cancel();
        }
        count = 280;

        LAppModel.setPalamX(count);
        LAppRenderer.setPalamX(count);
        timer = new Timer(true);
        final Handler handler = new Handler();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    public void run() {
                        count = count - 56;
                        if (count <= 0) {
                            count = 0;
                            if (timer != null) {
                                timer.cancel();
                                timer = null;
                            }
                        }
                        LAppModel.setPalamX(count);
                        LAppRenderer.setPalamX(count);
                    }
                });
            }
        };
        timer.schedule(timerTask, 0, 100);
    }


    /**
     * Every control follows visible except the show-list button, which is shown only while the
     * rest are hidden. The share button is not changed here.
     */
    private void visibilityChange(boolean visible) {
        ListView listView = (ListView) findViewById(R.id.list);
        Button btnUntouchable = (Button) findViewById(R.id.btn_untouchable);

        if (!visible) {
            btnUntouchable.setVisibility(View.GONE);
        } else {
            btnUntouchable.setVisibility(View.VISIBLE);
        }

        if (!visible) {
            btnGear.setVisibility(View.GONE);
        } else {
            btnGear.setVisibility(View.VISIBLE);
        }

        if (!visible) {
            btnWeb.setVisibility(View.GONE);
        } else {
            btnWeb.setVisibility(View.VISIBLE);
        }

        if (!visible) {
            btnRenew.setVisibility(View.GONE);
        } else {
            btnRenew.setVisibility(View.VISIBLE);
        }

        if (!visible) {
            listView.setVisibility(View.GONE);
        } else {
            listView.setVisibility(View.VISIBLE);
        }

        if (!visible) {
            btnPlayBack.setVisibility(View.GONE);
        } else {
            btnPlayBack.setVisibility(View.VISIBLE);
        }

        if (!visible) {
            btnDisappear_list.setVisibility(View.GONE);
        } else {
            btnDisappear_list.setVisibility(View.VISIBLE);
        }

        if (visible) {
            btnAppear_list.setVisibility(View.GONE);
        } else {
            btnAppear_list.setVisibility(View.VISIBLE);
        }
    }

    /* 以下モデルの生成や記事データの設定部分 */
    LAppLive2DManager live2DMgr;
    LAppGLView view;
    FrameLayout layout;

    void createModel() {
        if (live2DMgr != null) {
            // The model view is created from these rectangle bounds and inserted at child index 0
            // of mainLayout, so it is drawn behind the layout's other children.
            view = live2DMgr.createView(
                    this,
                    new Rect(-280, 0, 600, 320)
            );
            layout = (FrameLayout) findViewById(R.id.mainLayout);
            layout.addView(// ここでモデル描画用のViewを追加している。
                    view, 0, new LayoutParams(
                            LayoutParams.WRAP_CONTENT,
                            LayoutParams.WRAP_CONTENT
                    ));
            // The model is set up and animated only after its view has been added to the layout.
            live2DMgr.setupModel();
            live2DMgr.startAnimation();
            // ここまでModelを作成
        }
    }

    /**
     * Owns the article list, its playback and choice selection. It is created in onCreate after
     * live2DMgr.
     */
    ArticleListManager articleMgr;

    /**
     * The panel that holds the article list and that the shared move-in and move-out animations
     * are run on.
     */
    FrameLayout note;
    ImageButton btnGear;

    ImageButton btnWeb;
    ImageButton btnRenew;
    ImageButton btnPlayBack;
    ImageButton btnTweet;

    Button btnDisappear_list;
    Button btnAppear_list;
    AdView adView;

    SoundEffectsManager soundEffectMgr;

    /**
     * init runs on the calling thread. The subscription state is read here and captured as a final
     * value for the worker thread.
     */
    void createArticlesData() {
        articleMgr.init();

        SharedPreferences sp = SaveDataManager.getSharedPreference(this);
        final boolean isSubRecently = SaveDataManager.isSubscriptionRecently(sp);

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Picks network or offline initialization from the connection state. Both branches
                // report through onCompleteLoadIndex, so the logo can be removed either way.
                boolean isCon = WebAccess.isConnected(getApplicationContext());
                if (isCon) {
                    articleMgr.setNetworkEnable(true);
                    articleMgr.initArticleWithNetwork(isSubRecently);
                    MainActivity.this.onCompleteLoadIndex();
                } else {
                    articleMgr.setNetworkEnable(false);
                    articleMgr.initArticleWithNoNetwork();
                    MainActivity.this.onCompleteLoadIndex();
                }
            }
        }).start();
    }

    /**
     * Runs on the caller's thread: reload's worker thread, or the main thread from onResume.
     * Offline, the list is left as it is and the model plays its error motion.
     */
    void reloadArticleData() {
        boolean isCon = WebAccess.isConnected(getApplicationContext());
        if (isCon) {
            articleMgr.setNetworkEnable(true);
            articleMgr.resetArticleList();
            articleMgr.loadIndex();
        } else {
            articleMgr.setNetworkEnable(false);
            live2DMgr.getAnimation().errorMotion();
        }
    }

    /**
     * Loading the index and the welcome voice finish independently, on a worker thread and on the
     * player's completion callback. Each sets its own flag and checks the other's under the
     * activity's lock, so the logo is removed only once both are done, whichever finishes last.
     */
    public synchronized void onCompleteLoadIndex() {
        this.finishLoadIndex = true;
        if (this.finishHelloVoice) {
            this.removeLogo();
        }
    }

    public synchronized void onCompleteHelloVoice() {
        this.finishHelloVoice = true;
        if (this.finishLoadIndex) {
            this.removeLogo();
        }
    }

    /**
     * May be called off the main thread, so only the view removal is posted through logoHandler.
     * The welcome or error motion is chosen on the calling thread from the connection state at
     * that moment.
     */
    public void removeLogo() {
        logoHandler.post(new Runnable() {
            @Override
            public void run() {
                FrameLayout frame = (FrameLayout) findViewById(R.id.ainLayout);
                frame.removeView(image);
            }
        });
        boolean isCon = WebAccess.isConnected(getApplicationContext());
        if (isCon) {
            live2DMgr.getAnimation().welcomeMotion();
        } else {
            live2DMgr.getAnimation().errorMotion();
        }
    }

    /**
     * Adds one choice button per title to the flSelectBtn row. Each has weight 1, so they share
     * the row equally, with the title text laid over the image. The selection number is the index
     * plus 1: for titles A, B and C, tapping B selects 2.
     */
    public void addButtons(ArrayList<String> titles, final Runnable onCompleteListener) {
        try {
            LinearLayout layout = (LinearLayout) findViewById(R.id.flSelectBtn);
            for (int i = 0; i < titles.size(); ++i) {
                final ImageButton btn = new ImageButton(this);
                btn.setBackgroundColor(0x00000000);
                btn.setImageResource(R.drawable.select_c3);
                btn.setScaleType(ScaleType.CENTER_INSIDE);

                FrameLayout frameBtn = new FrameLayout(this);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
                params.weight = 1;
                params.gravity = Gravity.CENTER;
                frameBtn.setLayoutParams(params);


                frameBtn.addView(btn);
                layout.addView(frameBtn);

                TextView text = new TextView(this);
                text.setText(titles.get(i));
                text.setTextColor(0xff000000);
                text.setGravity(Gravity.CENTER);

                frameBtn.addView(text);

                final int num = i + 1;
                btn.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Disabling the button and dropping its listener first stops a second tap
                        // from selecting twice. clearButtons then removes the whole row before the
                        // callback runs.
                        btn.setEnabled(false);
                        btn.setOnClickListener(null);

                        articleMgr.setSelect(num);
                        clearButtons();
                        soundEffectMgr.choicesSelected();
                        if (onCompleteListener != null) {
                            onCompleteListener.run();
                        }
                    }
                });
            }
        } catch (Throwable e) {
            Log.d("shizuku no jikan", "fatal error");
        }
    }

    /**
     * Adds a single choice with a selection number the caller supplies. Repeated calls build a
     * row, and the click sequence is the same as in addButtons.
     */
    public void addButton(String title, final int num, final Runnable onCompleteListener) {
        try {
            LinearLayout layout = (LinearLayout) findViewById(R.id.flSelectBtn);

            final ImageButton btn = new ImageButton(this);
            btn.setBackgroundColor(0x00000000);
            btn.setImageResource(R.drawable.select_c3);
            btn.setScaleType(ScaleType.CENTER_INSIDE);

            FrameLayout frameBtn = new FrameLayout(this);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
            params.weight = 1;
            params.gravity = Gravity.CENTER;
            frameBtn.setLayoutParams(params);


            frameBtn.addView(btn);
            layout.addView(frameBtn);

            TextView text = new TextView(this);
            text.setText(title);
            text.setTextColor(0xff000000);
            text.setGravity(Gravity.CENTER);

            frameBtn.addView(text);

            btn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    btn.setEnabled(false);
                    btn.setOnClickListener(null);
                    articleMgr.setSelect(num);
                    clearButtons();
                    soundEffectMgr.choicesSelected();
                    if (onCompleteListener != null) {
                        onCompleteListener.run();
                    }
                }
            });
        } catch (Throwable e) {
            Log.d("shizuku no jikan", "fatal error");
        }
    }

    /**
     * Removes every child of the choice row, whether it was added by addButtons or by addButton.
     */
    public void clearButtons() {
        try {
            LinearLayout frame = (LinearLayout) findViewById(R.id.flSelectBtn);
            frame.removeAllViews();
        } catch (Throwable e) {
            Log.d("shizuku no jikan", "fatal error");
        }
    }

    /**
     * When articleMgr has nothing to play, a warning is logged and the renderer's flag is dropped
     * again; the rest of the auto-play state is left unchanged.
     */
    public void startAutoPlay() {
        boolean validData = articleMgr.startAutoPlay();
        if (!validData) {
            Log.w("shizuku no jikan", "再生する記事がありません");
            LAppRenderer.flgAutoPlay = false;
        } else {
            // On success, the button switches to its stop image, the model goes to its waiting
            // motion and slides right, and the list hides.
            isAutoPlaying = true;
            live2DMgr.getAnimation().stopMainMotion();
            live2DMgr.getAnimation().waitMotion();
            btnPlayBack.setImageResource(R.drawable.button_play_off);

            viewMoveToRight();
            disappearList();
        }
    }

    /**
     * Resets the local state and the button image, then tells articleMgr to stop playback.
     */
    public void stopAutoPlay() {
        isAutoPlaying = false;
        btnPlayBack.setImageResource(R.drawable.button_play_on);
        articleMgr.stopAutoPlay();
    }


    @Override
    public void onDestroy() {
        // Tears down the ad, the model voice, the welcome player, articleMgr's Lua state, the
        // sound effects and articleMgr's tracker in that order. Any Throwable only prints a stack
        // trace, and the steps after it are skipped.
        try {
            if (adView != null) {
                adView.destroy();
            }
            super.onDestroy();
            if (live2DMgr != null) {
                live2DMgr.stopVoice();
            }
            voiceSound.setOnCompletionListener(null);
            voiceSound.release();
            articleMgr.closeLua();

            if (soundEffectMgr != null) {
                soundEffectMgr.release();
            }

            articleMgr.stopTracker();

        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
