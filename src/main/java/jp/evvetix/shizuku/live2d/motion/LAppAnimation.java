/*
 * Drives a Live2D character's animation. The constructor preloads the idle and dizzy motions from
 * assets, builds name lists for the touch, welcome, bye, wait and error clips, and wires nine hair
 * physics units. On each frame, updateParam picks the background from the hour and weekday, then
 * either plays the shared motion queue or starts a random idle. It then adds face-follow drag,
 * breathing, sway and hair physics on top. Touch handlers set a face target that updateDragMotion
 * eases toward, and each event method loads a clip by name and plays it with its voice. The motion
 * queue, the manager and the last queued number are static, so every instance shares them.
 */
package jp.evvetix.shizuku.live2d.motion;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Random;

import jp.evvetix.shizuku.live2d.LAppLive2DManager;
import jp.evvetix.shizuku.live2d.view.LAppRenderer;
import jp.live2d.ALive2DModel;
import jp.live2d.motion.EyeBlinkMotion;
import jp.live2d.motion.Live2DMotion;
import jp.live2d.motion.MotionQueueManager;
import jp.live2d.physics.PhysicsHair;
import jp.live2d.util.UtFile;
import jp.live2d.util.UtSystem;

public class LAppAnimation
{
	/**
	 * Blink intervals in ms handed to eyeMotion: the shorter one applies while a finger is down
	 * and the longer one otherwise. touchesBegan and touchesEnded swap between them.
	 */
	public static final int EYE_INTERVAL_TOUCHING = 1500;
	public static final int EYE_INTERVAL_NORMAL = 4000;
	/**
	 * Face rectangle in logical coordinates, x 400..800 and y 200..600, with edges included by
	 * contains. touchesMoved tests the touch start point against it before the body rectangle.
	 */
	public static final int FLIP_START_FACE_X = 400;
	public static final int FLIP_START_FACE_Y = 200;
	public static final int FLIP_START_FACE_W = 400;
	public static final int FLIP_START_FACE_H = 400;
	/**
	 * Body rectangle, x 300..900 and y 600..1200. It shares the row y=600 with the face rectangle,
	 * and there the face test runs first and wins.
	 */
	public static final int FLIP_START_BODY_X = 300;
	public static final int FLIP_START_BODY_Y = 600;
	public static final int FLIP_START_BODY_W = 600;
	public static final int FLIP_START_BODY_H = 600;
	/**
	 * Path length in logical units that a single-finger drag must exceed, summed over every move
	 * step, before a flip is reported.
	 */
	public static final int FLIP_LENGTH = 500;

	/**
	 * Stretches the -1..1 touch position so the face reaches its limit before the finger reaches
	 * the edge: 0.7 becomes 1.05, which is then clamped to 1.
	 */
	public static final float MOUSE_TO_FACE_TARGET_SCALE	= 1.5f;

	EyeBlinkMotion eyeMotion;
	/**
	 * Set once in the constructor. The values time (ms) and t (seconds) in updateParam are
	 * measured from it and drive the sine sway and the hair physics.
	 */
	long start_time;	
	double t;
	long time;
	boolean touching;
	
	ArrayList<Live2DMotion> motionDoubleTapList=new ArrayList<Live2DMotion>();			// ダブルタップ用モーション
	ArrayList<String> motionTouchList=new ArrayList<String>();						// タッチモーションリスト
	
	ArrayList<Live2DMotion> motionKurakuraList=new ArrayList<Live2DMotion>();			// くらくらモーションを持つ
	
	ArrayList<Live2DMotion> motionIdl=new ArrayList<Live2DMotion>();					// アイドリングモーションを持つ

	ArrayList<String> motionNameTouchList=new ArrayList<String>();						//タッチモーションリスト 
	ArrayList<String> motionNameStartList=new ArrayList<String>();						//開始モーションリスト
	ArrayList<String> motionNameErrorList=new ArrayList<String>(); 						//エラーモーションリスト 
	ArrayList<String> motionNameEndList=new ArrayList<String>(); 							//終了モーションリスト
	ArrayList<String> motionLoadingList=new ArrayList<String>(); 							//読み込み中モーションリスト
	ArrayList<String> motionEtcErrorList=new ArrayList<String>(); 						//その他エラーモーションリスト
	ArrayList<String> motionCutOffErrorList=new ArrayList<String>(); 					//切断エラーモーションリスト

	float mouseX=0, mouseY=0;
	float faceTargetX=0, faceTargetY=0; 												// 顔個別のターゲット　これに近づいていく
	float faceX=0, faceY=0; 															// 顔を上下左右に向かせるパラメータ(-1..1)
	float faceVX=0, faceVY=0; 															// 上のスピード(-1..1)
	float mouthOpen=0; 																// マウスの開き具合 0..1

	/**
	 * Name, motion and busy flag of the clip started by startMainMotion. checkFinishLAppMotion
	 * clears all three once that clip's queue entry finishes.
	 */
	String live2DAppMotionFileName=null;
	Live2DMotion live2DAppMotion = null;
	boolean motionFlg = false;
	/**
	 * Flip detection state for one touch: the start point, the previous point, the summed
	 * distance, and whether a flip may still fire. touchesBegan resets it.
	 */
	boolean _flipAvailable;
	float _flipStartX;
	float _flipStartY;
	float _lastX;
	float _lastY;
	float _totalD;

	/**
	 * Static, so every instance and the static isAbleAutoPlay share one queue. Idle, dizzy and
	 * event clips all go through it.
	 */
	public static MotionQueueManager mainMotionMgr = new MotionQueueManager();
	static LAppLive2DManager live2DManager;
	/**
	 * Queue number returned by the last startMainMotion call; it is 0 until then.
	 */
	static int live2DAppMotionQueueNo = 0;
	
	/**
	 * Nine hair springs, configured in the constructor and stepped at the end of updateParam in
	 * declaration order.
	 */
	PhysicsHair pFront = new PhysicsHair();
	PhysicsHair pSideL = new PhysicsHair();
	PhysicsHair pSideR = new PhysicsHair();
	PhysicsHair pSideL2 = new PhysicsHair();
	PhysicsHair pSideR2 = new PhysicsHair();
	PhysicsHair pBackL = new PhysicsHair();
	PhysicsHair pBackR = new PhysicsHair();
	PhysicsHair pBackL2 = new PhysicsHair();
	PhysicsHair pBackR2 = new PhysicsHair();
	/**
	 * Clock reading from the previous updateDragMotion call. A value of 0 means it has not been
	 * read yet, so the first call only records the time.
	 */
	long lastTimeSec = 0;

	/**
	 * True while every event of the current touch has had exactly one finger. Once false, it stays
	 * false until the next touchesBegan.
	 */
	boolean _touchSingle;
	
	// 曜日別のタッチモーション番号 (Calendar.DAY_OF_WEEK - 1 で参照)
	int[][] mp3Table = {
			//日
			{ 2, 6, 7, 8,25,28,38,44, 3, 4, 9,21,23,42,18,19,37,40,55,56,47, },
			//月
			{ 2, 6, 7, 8,25,28,38,44, 3, 4, 9,21,23,42,11,30,36,41,47,48,49, },
			//火
			{ 2, 6, 7, 8,25,28,38,44, 3, 5,10,22,24,43,12,31,35,45,50,51,52, },
			//水
			{ 2, 6, 7, 8,25,28,38,44, 3, 4, 9,21,23,42,14,29,32,46,53,54,55, },
			//木
			{ 2, 6, 7, 8,25,28,38,44, 3, 5,10,22,24,43,15,27,33,14,56,47,48, },
			//金
			{ 2, 6, 7, 8,25,28,38,44, 3, 4, 9,21,23,42,16,26,34,14,49,50,51, },
			//土
			{ 2, 6, 7, 8,25,28,38,44, 1, 5,10,22,24,43,17,20,37,39,52,53,54, },
	};

	/**
	 * Stores the manager into the static field, so it replaces the one given to any earlier
	 * instance. Dizzy and idle motions are loaded here; touch, error, welcome, bye and wait clips
	 * are only named and are loaded when played.
	 */
	public LAppAnimation(LAppLive2DManager manager)
	{
		live2DManager = manager;
		touching = false;
		eyeMotion = new EyeBlinkMotion();
		eyeMotion.setInterval(EYE_INTERVAL_NORMAL);

		start_time = UtSystem.getUserTimeMSec();
		t = 0;
		time = 0;
		String dir="live2d_motion";

		// タッチモーション文字列リスト
		motionNameTouchList.add("001");
		// There are fifty-six names, so the name at index i is i+1 padded to three digits.
		// tapEvent relies on this to turn a table entry into a name.
		motionNameTouchList.add("002");
		motionNameTouchList.add("003");
		motionNameTouchList.add("004");
		motionNameTouchList.add("005");
		motionNameTouchList.add("006");
		motionNameTouchList.add("007");
		motionNameTouchList.add("008");
		motionNameTouchList.add("009");
		motionNameTouchList.add("010");
		motionNameTouchList.add("011");
		motionNameTouchList.add("012");
		motionNameTouchList.add("013");
		motionNameTouchList.add("014");
		motionNameTouchList.add("015");
		motionNameTouchList.add("016");
		motionNameTouchList.add("017");
		motionNameTouchList.add("018");
		motionNameTouchList.add("019");
		motionNameTouchList.add("020");
		motionNameTouchList.add("021");
		motionNameTouchList.add("022");
		motionNameTouchList.add("023");
		motionNameTouchList.add("024");
		motionNameTouchList.add("025");
		motionNameTouchList.add("026");
		motionNameTouchList.add("027");
		motionNameTouchList.add("028");
		motionNameTouchList.add("029");
		motionNameTouchList.add("030");
		motionNameTouchList.add("031");
		motionNameTouchList.add("032");
		motionNameTouchList.add("033");
		motionNameTouchList.add("034");
		motionNameTouchList.add("035");
		motionNameTouchList.add("036");
		motionNameTouchList.add("037");
		motionNameTouchList.add("038");
		motionNameTouchList.add("039");
		motionNameTouchList.add("040");
		motionNameTouchList.add("041");
		motionNameTouchList.add("042");
		motionNameTouchList.add("043");
		motionNameTouchList.add("044");
		motionNameTouchList.add("045");

		motionNameTouchList.add("046");
		motionNameTouchList.add("047");
		motionNameTouchList.add("048");
		motionNameTouchList.add("049");
		motionNameTouchList.add("050");
		motionNameTouchList.add("051");
		motionNameTouchList.add("052");
		motionNameTouchList.add("053");
		motionNameTouchList.add("054");
		motionNameTouchList.add("055");
		motionNameTouchList.add("056");

		// loadMotion never returns null, so a missing file leaves an empty motion in these lists
		// rather than a gap.
		String mdir=String.format("%s/%s", dir, "kurakura");
		//くらくらモーションを登録
		motionKurakuraList.add( loadMotion(mdir, "kurakura1", true) ) ;
		motionKurakuraList.add( loadMotion(mdir, "kurakura2", true) ) ;
		motionKurakuraList.add( loadMotion(mdir, "kurakura3", true) ) ;
		mdir=String.format("%s/%s", dir, "idl");
		//アイドリングモーション
		motionIdl.add( loadMotion(mdir, "idl_01", true) );
		motionIdl.add( loadMotion(mdir, "idl_02", true) );
		motionIdl.add( loadMotion(mdir, "idl_03", true) );
		motionIdl.add( loadMotion(mdir, "idl_04", true) );
		motionIdl.add( loadMotion(mdir, "idl_05", true) );
		

		// エラーモーションファイルリスト
		motionNameErrorList.add("error_01");
		motionNameErrorList.add("error_02");
		motionNameErrorList.add("error_03");
		motionNameErrorList.add("error_04");
		motionNameErrorList.add("error_05");
		motionNameErrorList.add("error_06");
		motionNameErrorList.add("error_02_001");
		motionNameErrorList.add("error_02_002");
		motionNameErrorList.add("error_02_003");

		// エラーモーションファイルリスト 切断エラー系
		motionCutOffErrorList.add("error_01_001");
		motionCutOffErrorList.add("error_01_002");
		motionCutOffErrorList.add("error_01_003");
		motionCutOffErrorList.add("error_01_004");

		// エラーモーションファイルリスト　その他
		motionEtcErrorList.add("error_02_004");
		
		
		// Welcome, bye and wait names. Each event method picks one uniformly with
		// rand.nextInt(size) and builds the asset path from its folder and this name.
		motionNameStartList.add("welcome_2");
		motionNameStartList.add("welcome_3");
		motionNameStartList.add("welcome_4");
		motionNameStartList.add("welcome_5");
		motionNameStartList.add("welcome_6");
		motionNameStartList.add("welcome_7");
		motionNameStartList.add("welcome_8");
		
		motionNameEndList.add("bye_01"); 
		motionNameEndList.add("bye_02");
		motionNameEndList.add("bye_03");
		motionNameEndList.add("bye_04");
		motionNameEndList.add("bye_05");
		motionNameEndList.add("bye_06");
		motionNameEndList.add("bye_07");

		//待ち
		motionLoadingList.add("wait_01"); 
		motionLoadingList.add("wait_02"); 
		motionLoadingList.add("wait_03"); 
		motionLoadingList.add("wait_04"); 
		motionLoadingList.add("wait_05"); 

		// Four-second fades on every idle motion, so consecutive idles, started back to back by
		// updateParam, blend into each other.
		for( int i=0; i<motionIdl.size(); i++){
			motionIdl.get(i).setFadeIn(4000);
			motionIdl.get(i).setFadeOut(4000);
		}

		{
			// Each spring reads PARAM_ANGLE_X, PARAM_ANGLE_Z or both, and writes one sway
			// parameter. pBackL and pBackR take PARAM_ANGLE_X with a negative scale, so they swing
			// opposite to pFront and the side springs.
			float MOVE_SCALE = 0.15f;
			float ANGLE_SCALE = 0.80f;
			float TARGET_SCALE = 0.75f;
			
			pFront.setup(0.17f, 0.5f, 0.1f);
			pFront.addSrcParam(PhysicsHair.Src.SRC_TO_X, "PARAM_ANGLE_X", MOVE_SCALE /30, 1.0f);
			pFront.addSrcParam(PhysicsHair.Src.SRC_TO_G_ANGLE, "PARAM_ANGLE_Z", ANGLE_SCALE, 1.0f);
			pFront.addTargetParam(PhysicsHair.Target.TARGET_FROM_ANGLE, "PARAM_KAMIYURE_FRONT", TARGET_SCALE /30, 1.0f);
			
			pSideL.setup(0.2f, 0.5f, 0.1f);
			pSideL.addSrcParam(PhysicsHair.Src.SRC_TO_X, "PARAM_ANGLE_X", MOVE_SCALE /30, 1.0f);
			pSideL.addTargetParam(PhysicsHair.Target.TARGET_FROM_ANGLE, "PARAM_KAMIYURE_SIDE_L", TARGET_SCALE /30, 1.0f);
			
			pSideR.setup(0.2f, 0.5f, 0.1f);
			pSideR.addSrcParam(PhysicsHair.Src.SRC_TO_X, "PARAM_ANGLE_X", MOVE_SCALE /30, 1.0f);
			pSideR.addTargetParam(PhysicsHair.Target.TARGET_FROM_ANGLE, "PARAM_KAMIYURE_SIDE_R", TARGET_SCALE /30, 1.0f);
			
			pSideL2.setup(0.2f, 0.5f, 0.1f);
			pSideL2.addSrcParam(PhysicsHair.Src.SRC_TO_G_ANGLE, "PARAM_ANGLE_Z", ANGLE_SCALE, 1.0f);
			pSideL2.addTargetParam(PhysicsHair.Target.TARGET_FROM_ANGLE, "PARAM_KAMIYURE_SIDE_L_02", TARGET_SCALE /30, 1.0f);
			
			pSideR2.setup(0.2f, 0.5f, 0.1f);
			pSideR2.addSrcParam(PhysicsHair.Src.SRC_TO_G_ANGLE, "PARAM_ANGLE_Z", ANGLE_SCALE, 1.0f);
			pSideR2.addTargetParam(PhysicsHair.Target.TARGET_FROM_ANGLE, "PARAM_KAMIYURE_SIDE_R_02", TARGET_SCALE /30, 1.0f);
			
			pBackL.setup(0.2f, 1.4f, 0.3f);
			pBackL.addSrcParam(PhysicsHair.Src.SRC_TO_X, "PARAM_ANGLE_X", -MOVE_SCALE /30, 1.0f);
			pBackL.addTargetParam(PhysicsHair.Target.TARGET_FROM_ANGLE, "PARAM_KAMIYURE_TWIN_L", TARGET_SCALE /30, 1.0f);
			
			pBackR.setup(0.2f, 1.4f, 0.3f);
			pBackR.addSrcParam(PhysicsHair.Src.SRC_TO_X, "PARAM_ANGLE_X", -MOVE_SCALE /30, 1.0f);
			pBackR.addTargetParam(PhysicsHair.Target.TARGET_FROM_ANGLE, "PARAM_KAMIYURE_TWIN_R", TARGET_SCALE /30, 1.0f);

			pBackL2.setup(0.2f, 1.4f, 0.3f);
			pBackL2.addSrcParam(PhysicsHair.Src.SRC_TO_G_ANGLE, "PARAM_ANGLE_Z", ANGLE_SCALE, 1.0f);
			pBackL2.addTargetParam(PhysicsHair.Target.TARGET_FROM_ANGLE, "PARAM_KAMIYURE_TWIN_L_02", TARGET_SCALE /30, 1.0f);
			
			pBackR2.setup(0.2f, 1.4f, 0.3f);
			pBackR2.addSrcParam(PhysicsHair.Src.SRC_TO_G_ANGLE, "PARAM_ANGLE_Z", ANGLE_SCALE, 1.0f);
			pBackR2.addTargetParam(PhysicsHair.Target.TARGET_FROM_ANGLE, "PARAM_KAMIYURE_TWIN_R_02", TARGET_SCALE /30, 1.0f);
		}
	}

	/**
	 * モーションファイルを読み込み（isAssetならリソースから、そうでなければファイルから取得）
	 *
	 * @param dir
	 * @param filename
	 * @param isAsset
	 * @return Live2DMotion
	 */
	public Live2DMotion loadMotion(String dir, String filename, boolean isAsset)
	{
		// The asset branch appends .mtn to dir/filename, while the file branch uses filename as
		// given under dir. Any exception is printed and replaced by a new empty Live2DMotion, so
		// the result is never null.
		Live2DMotion motion=null ;
	
		try{
			byte[] buf;
			if (isAsset) {
				String path = dir+"/"+filename+".mtn";
				InputStream in = live2DManager.getFileManager().open_resource(path);
				buf = UtFile.load(in);
			} else {
				File loadfile=new File(dir, filename) ;
				
				BufferedInputStream bin = new BufferedInputStream(new FileInputStream(loadfile));
				// The buffer is sized from available(), and a single read call fills it.
				buf = new byte[bin.available()];
				
				bin.read(buf);
				bin.close();
			}
			motion = Live2DMotion.loadMotion(buf) ;
		}catch(Exception e){
			System.err.printf("failed to load motion :: %s\n", filename);
			motion = new Live2DMotion() ;
		}
		return motion ;
	}
	
	/**
	 * モーションファイルを読み込み（パス指定）
	 *
	 * @param path
	 * @param isAsset
	 * @return Live2DMotion
	 */
	public Live2DMotion loadMotion(String path, boolean isAsset)
	{
		// Same flow as the overload above, but the path is used unchanged, so callers must add
		// .mtn themselves. The file branch rebuilds the File from the path's parent and name.
		Live2DMotion motion=null ;
	
		try{
			byte[] buf;
			if (isAsset) {
				InputStream in = live2DManager.getFileManager().open_resource(path);
				buf = UtFile.load(in);
			} else {
				File tmp = new File(path);
				File loadfile=new File(tmp.getParent(), tmp.getName()) ;
				
				BufferedInputStream bin = new BufferedInputStream(new FileInputStream(loadfile));
				buf = new byte[bin.available()];
				
				bin.read(buf);
				bin.close();
			}
			motion = Live2DMotion.loadMotion(buf) ;
		}catch(Exception e){
			System.err.printf("failed to load motion :: %s\n", path);
			motion = new Live2DMotion() ;
		}
		return motion ;
	}

	public void setMainMotion(Live2DMotion motion)
	{
		// Restarts the motion from its beginning and queues it without touching motionFlg. Unlike
		// startMainMotion, it neither checks nor marks the busy state.
		motion.reinit();
		mainMotionMgr.startMotion(motion, false);
	}

	/**
	 * 	口の開き具合
	 *
	 * @param v01 0..1
	 */
	public void setMouthOpen(float v01)
	{
		mouthOpen=v01;
	}

	/**
	 * タップイベント
	 *
	 * @param tapCount
	 * @param x
	 * @param y
	 */
	public void tapEvent(int tapCount, float x, float y)
	{
		// Each row of mp3Table has 21 entries, so idx covers a whole row. The tapCount, x and y
		// arguments are not read.
		int cycle = 21;
		int idx = rand.nextInt(cycle);

		Calendar cal = Calendar.getInstance();			//今日は何曜日かな?
		// DAY_OF_WEEK runs from SUNDAY=1 to SATURDAY=7, so weekday-1 selects rows 0..6 in
		// Sunday-first order.
		int weekday = cal.get(Calendar.DAY_OF_WEEK);
		int preNo=0;
		while(true){
			// Table entries count from 1 while the name list counts from 0: entry 2 gives index 1,
			// which is name 002. preNo starts at 0, so the loop draws again only when the entry is
			// 1, as at position 8 of the Saturday row. Any other entry breaks out at once.
			int no=mp3Table[weekday-1][idx]-1;
			if( no!=preNo ){
				preNo=no;
				break;
			}
			idx = rand.nextInt(cycle);
		}
		String path = motionNameTouchList.get(preNo); 
		if(path!=null){
			Live2DMotion mo = loadMotion("live2d_motion/motion", path, true);
			if(mo!=null ){
				// The voice starts only if the motion was accepted. While an earlier
				// startMainMotion clip is still running, the tap does nothing.
				if( startMainMotion(mo, path) ){
					live2DManager.startVoice("live2d_motion/voice/"+path+".mp3", true);
				}
			}
		}
	}

	/**
	 * エラーモーション
	 */
	public void errorMotion(){
		// The motion and the voice share the picked name. Both go to the manager's
		// startVoiceAndMotion instead of startMainMotion, so the motionFlg check is not applied
		// here.
		int no=rand.nextInt(motionNameErrorList.size());
		String path = motionNameErrorList.get(no);
		if(path!=null){
			Live2DMotion mo = loadMotion("live2d_motion/error/"+path+".mtn", true);
			live2DManager.startVoiceAndMotion("live2d_motion/error/"+path+".mp3", true,mo);
		}
	}

	/**
	 * 切断エラーモーション
	 */
	public void cutOffErrorMotion(){
		// Same flow as errorMotion, drawn from the four disconnect names.
		int no=rand.nextInt(motionCutOffErrorList.size());
		String path = motionCutOffErrorList.get(no);
		if(path!=null){
			Live2DMotion mo = loadMotion("live2d_motion/error/"+path+".mtn", true);
			live2DManager.startVoiceAndMotion("live2d_motion/error/"+path+".mp3", true,mo);
		}
	}

	/**
	 * その他エラーモーション
	 */
	public void etcErrorMotion(){
		// The list holds one name, so nextInt(1) always picks index 0.
		int no=rand.nextInt(motionEtcErrorList.size());
		String path = motionEtcErrorList.get(no);
		if(path!=null){
			Live2DMotion mo = loadMotion("live2d_motion/error/"+path+".mtn", true);
			live2DManager.startVoiceAndMotion("live2d_motion/error/"+path+".mp3", true,mo);
		}
	}

	/**
	 * スタート
	 */
	public void welcomeMotion(){
		// Same flow as errorMotion, but under the welcome folder.
		int no=rand.nextInt(motionNameStartList.size());
		String path = motionNameStartList.get(no);
		if(path!=null){
			Live2DMotion mo = loadMotion("live2d_motion/welcome/"+path+".mtn", true);
			live2DManager.startVoiceAndMotion("live2d_motion/welcome/"+path+".mp3", true,mo);
		}
	}
	
	/**
	 * 終了モーション
	 */
	public void byeMotion(){
		
		// Unlike welcomeMotion, this goes through startMainMotion. A bye clip and its voice are
		// therefore skipped while a previous startMainMotion clip is still running.
		int no=rand.nextInt(motionNameEndList.size());
		String path = motionNameEndList.get(no);
		if(path!=null){
			Live2DMotion mo = loadMotion("live2d_motion/bye/"+path+".mtn", true);
			if( mo!=null ){
				if( startMainMotion(mo, path) ){
					live2DManager.startVoice("live2d_motion/bye/"+path+".mp3", true);
				}
			}
		}
	}

	/**
	 * 待ち
	 */
	public void waitMotion(){
		// Plays the clip through startMainMotion with no voice, and the returned flag is not acted
		// on.
		int no=rand.nextInt(motionLoadingList.size());
		String path = motionLoadingList.get(no);
		if(path!=null){
			Live2DMotion mo = loadMotion("live2d_motion/wait/"+path+".mtn", true);
			if( mo!=null ){
				if( startMainMotion(mo, path) ){
				}
			}
		}
	}
	
	boolean isLAppMotionRunning()
	{
		return this.motionFlg ;
	}

	public boolean startMainMotion(Live2DMotion motion, String filename)
	{
		boolean r=false;
		// Clears a finished previous clip first, so the flag reflects the queue. It returns false
		// and starts nothing if the previous clip is still playing.
		checkFinishLAppMotion() ;
		if(!isLAppMotionRunning()) {
			motionFlg = true;
			motion.reinit();
			// The queue number is kept in a static field for checkFinishLAppMotion and
			// isAbleAutoPlay.
			live2DAppMotionQueueNo = mainMotionMgr.startMotion(motion, false) ;
			live2DAppMotion = motion ;
			live2DAppMotionFileName = filename;
			r = true;
		}else{
			r=false;
		}
		return r;
	}

	
	public boolean stopMainMotion()
	{
	  // Only clears the flag: the clip stays queued and live2DAppMotion stays set. The next
	  // startMainMotion can therefore queue a new clip while the old one plays.
	  motionFlg = false;
	  return true;
	}
	
	void checkFinishLAppMotion(){
		// Nothing is checked until startMainMotion has run; after that, the stored queue number
		// decides.
		if( this.live2DAppMotion != null ) {
	    	if( mainMotionMgr.isFinished(live2DAppMotionQueueNo) == true ){
				this.live2DAppMotion = null ;
				this.motionFlg = false ;
				this.live2DAppMotionFileName = null ;
	    	}
	    }
	}
	/**
	 * 頭動かす事前準備
	 *
	 * @param logicalX
	 * @param logicalY
	 */
	public void touchesBegan(float logicalX, float logicalY,int touchCount)
	{
	    // Maps logical 0..1280 to -1..1 around 640. For example, x=960 gives 0.5, which scales to
	    // a target of 0.75, and x=1280 gives 1.5, which is clamped to 1. updateDragMotion then
	    // eases the face toward this target.
	    touching = true;

	    // FollowLive2DTouchTest
	    mouseX = ((logicalX - 640) * 2) / 1280;
	    mouseY = ((logicalY - 640) * 2) / 1280;
	    faceTargetX = range(mouseX * MOUSE_TO_FACE_TARGET_SCALE, -1, 1);
	    faceTargetY = range(mouseY * MOUSE_TO_FACE_TARGET_SCALE, -1, 1);

	    // 目 (ターゲットスピードアップ)
	    eyeMotion.setInterval(EYE_INTERVAL_TOUCHING);
	    

	    // FlipTest
	    _flipStartX = logicalX;
	    _flipStartY = logicalY;
	    _lastX = logicalX;
	    _lastY = logicalY;
	    // A new touch starts a fresh flip measurement: zero distance, one-finger state taken from
	    // this event, and the flip allowed again.
	    _totalD = 0;
	    _touchSingle = (touchCount == 1);
	    _flipAvailable = true;
	}

	/**
	 * Inclusive on all four edges, so a point exactly on x+w or y+h still counts as inside.
	 */
	private static boolean contains(float tx, float ty, float x, float y, float w, float h) {
		return (x <= tx && tx <= x + w) && (y <= ty && ty <= y + h);
	}
	
	/**
	 * 頭動かす
	 *
	 * @param logicalX
	 * @param logicalY
	 */
	public void touchesMoved(float logicalX, float logicalY, int touchCount)
	{
	    // FollowLive2DTouchTest
	    // 下記式はアニメーションとは別に即座に作用させる
	    mouseX = (2 * (logicalX - 640)) / 1280;
	    mouseY = (2 * (logicalY - 640)) / 1280;
	    // Same mapping as in touchesBegan, applied on every move so the target follows the finger.
	    faceTargetX = range(mouseX * MOUSE_TO_FACE_TARGET_SCALE, -1, 1);
	    faceTargetY = range(mouseY * MOUSE_TO_FACE_TARGET_SCALE, -1, 1);

	    // FlipTest
	    _totalD += Math.sqrt((logicalX - _lastX) * (logicalX - _lastX) + (logicalY - _lastY) * (logicalY - _lastY));
	    _lastX = logicalX;
	    _lastY = logicalY;
	    _touchSingle = _touchSingle && (touchCount == 1);
	    // The distance is summed step by step, so moves of 300 and then 250 units reach 550 and
	    // pass FLIP_LENGTH even if the finger came back. At most one flip fires per touch. A start
	    // point outside both rectangles also uses up the flip, since _flipAvailable is cleared
	    // either way.
	    if (_touchSingle && _totalD > FLIP_LENGTH && _flipAvailable) {
	        if (contains(_flipStartX, _flipStartY, FLIP_START_FACE_X, FLIP_START_FACE_Y, FLIP_START_FACE_W, FLIP_START_FACE_H)) {
	            System.out.println("flip head!!");

	        } else if (contains(_flipStartX, _flipStartY, FLIP_START_BODY_X, FLIP_START_BODY_Y, FLIP_START_BODY_W, FLIP_START_BODY_H)) {
	            System.out.println("flip body!!");
	        }
	        _flipAvailable = false;
	    }
	}

	/**
	 * 頭動かす 終了
	 */
	public void touchesEnded()
	{
	    // Zero targets let updateDragMotion ease the face back to centre over the following frames
	    // instead of snapping it there.
	    touching = false;
	    faceTargetX = 0;
	    faceTargetY = 0;

	    //目 (ターゲットスピードダウン)
	    eyeMotion.setInterval(EYE_INTERVAL_NORMAL);
	}

	/**
	 * Static, so the three-second shake cooldown is shared by every instance.
	 */
	private static long lastShakeEvent = 0;
	/**
	 * Shared random source, also used by tapEvent and the event methods.
	 */
	private static Random rand=new Random();

	/**
	 * 揺すったりした場合クラクラモーション
	 */
	public void shakeEvent()
	{
		// Shakes within 3000 ms of the last accepted one are ignored. The dizzy motion is queued
		// directly, without reinit and without setting motionFlg, so it does not block
		// startMainMotion.
		long time = UtSystem.getUserTimeMSec();
		if( time - lastShakeEvent >= 3000 ){
			lastShakeEvent = time;
			// rand() is never negative, so the remainder is a valid index, 0..2.
			int cm = rand() % motionKurakuraList.size();
			mainMotionMgr.startMotion(motionKurakuraList.get(cm), false);
		}
	}

	public void initParam(ALive2DModel model)
	{
		// Writes a fixed starting pose. These are absolute values, not offsets.
		model.setParamFloat("PARAM_BODY_DIR", 15);
		model.setParamFloat("PARAM_ANGLE_X", -15);
		model.setParamFloat("PARAM_ANGLE_Y", -3);
		model.setParamFloat("PARAM_ANGLE_Z", -15);
		model.setParamFloat("PARAM_EYE_BALL_X", 0);
		model.setParamFloat("PARAM_EYE_BALL_Y", -0.0f);
		model.setParamFloat("PARAM_EYE_L_OPEN", 1);
		model.setParamFloat("PARAM_EYE_R_OPEN", 1);
		model.setParamFloat("PARAM_SMILE", 0.5f);
		model.setParamFloat("PARAM_TERE", 0.2f);
		model.setParamFloat("PARAM_MOUTH_FORM", 0.5f);
		model.setParamFloat("PARAM_MOUTH_OPEN_Y", 0);
		model.setParamFloat("PARAM_BROW_L_Y", 0.5f);
		model.setParamFloat("PARAM_BROW_R_Y", 0.5f);
	}

	public void updateParam(ALive2DModel model)
	{
		if (model != null)
		{
			// 時間情報で背景画像を切替える
			Calendar cal = Calendar.getInstance();
			int hour= cal.get(Calendar.HOUR_OF_DAY);//24時間表記
			int weekday = cal.get(Calendar.DAY_OF_WEEK);
			boolean isSpecial = false;
			// The weekend flag only changes the 8..17 branch; nights look the same on every day.
			if( weekday==Calendar.SUNDAY || weekday==Calendar.SATURDAY ) isSpecial=true;
			
			if(hour<8){								//0時～7時は夜 
				model.setPartsOpacity("PARTS_01_BACKGROUND_02", 0.0f);	//背景昼を非表示
				model.setPartsOpacity("PARTS_01_BACKGROUND_03", 1.0f);	//背景夜を表示
				model.setPartsOpacity("PARTS_01_BACKGROUND_03_PLUS", 0.0f);				//背景夜のプラスを非表示
			} else if(hour<18){							//8時～17時は昼 
				if( isSpecial ){
					model.setPartsOpacity("PARTS_01_BACKGROUND_02", 0.0f);		//背景昼を非表示
					model.setPartsOpacity("PARTS_01_BACKGROUND_03", 1.0f);	//背景夜を表示
					model.setPartsOpacity("PARTS_01_BACKGROUND_03_PLUS", 1.0f);				//背景夜のプラスを表示
				}else{
					model.setPartsOpacity("PARTS_01_BACKGROUND_02", 1.0f);		//背景昼を表示
					model.setPartsOpacity("PARTS_01_BACKGROUND_03", 0.0f);	//背景夜を非表示
					model.setPartsOpacity("PARTS_01_BACKGROUND_03_PLUS", 0.0f);				//背景夜のプラスを非表示
				}
			} else{								// 18時以降は夜 
				model.setPartsOpacity("PARTS_01_BACKGROUND_02", 0.0f);	//背景昼を非表示
				model.setPartsOpacity("PARTS_01_BACKGROUND_03", 1.0f);	//背景夜を表示
				model.setPartsOpacity("PARTS_01_BACKGROUND_03_PLUS", 0.0f);				//背景夜のプラスを非表示
			}
			
			
			// Milliseconds and seconds since construction. t feeds the sine sways and time feeds
			// the hair physics.
			time = UtSystem.getUserTimeMSec() - start_time;
			t = time / 1000.0;

			// The state restored here was saved before the drag and sway offsets of the previous
			// frame were added, so those offsets do not pile up from frame to frame.
			model.loadParam(); // 前回セーブされた状態をロード

			// When the queue is empty, an idle motion is queued instead. On that frame, no motion
			// values or blinks are applied.
			if (mainMotionMgr.isFinished() ) {
				
				// motionIdl holds five motions, so bm is 0..4. Index 4 is redrawn up to three
				// times and kept only if drawn four times in a row, a chance of (1/5)^4 = 1/625.
				// The other four indices share the rest at 156/625 each.
				int bm = rand() % motionIdl.size();
				
				// 4番・5番が出た場合は最大3回まで引き直す
				if( bm==5 || bm==4){
					bm=rand()%motionIdl.size();
					
					if( bm==5 || bm==4){
						bm=rand()%motionIdl.size();
						
						if( bm==5|| bm==4){
							bm=rand()%motionIdl.size();
						}
					}
				}
				
				mainMotionMgr.startMotion(motionIdl.get(bm), false);
			}else{
				// The blink motion sets the eyes only when the queue reports no update. This way a
				// playing clip's own eye values are not overridden.
				if (!mainMotionMgr.updateParam(model))
				{
					// メインモーション更新がない場合のみ、目パチを利用する
					eyeMotion.setParam(model);
				}
			}
			// Everything after this point is an offset for the current frame only.
			model.saveParam(); // 状態を保存
			// Face-follow offsets are added at full weight, before the idle sways.
			updateDragMotion(model);
			
			// Breath oscillates between 0 and 1 with a period of 3.2345 s. Each additive sway
			// below uses a different period, from 3.5345 to 15.5345 s, and is added at weight 0.5.
			model.setParamFloat(
				"PARAM_BREATH",
				(float) (0.5f + 0.5f * Math.sin(t * 2 * Math.PI / 3.2345))
			);
			model.addToParamFloat(
				"PARAM_BODY_ANGLE_X",(float) (4 * Math.sin(t * 2 * Math.PI / 15.5345)), 0.5f
			);

			model.addToParamFloat(
				"PARAM_BODY_ANGLE_Y", (float) (4 * Math.sin(t * 2 * Math.PI / 12.5345)),0.5f
			);

			model.addToParamFloat(
				"PARAM_ANGLE_X",(float) (15 * Math.sin(t * 2 * Math.PI / 6.5345)),0.5f
			);

			model.addToParamFloat(
				"PARAM_ANGLE_Y",(float) (8 * Math.sin(t * 2 * Math.PI / 3.5345)),0.5f
			);

			model.addToParamFloat(
				"PARAM_ANGLE_Z", (float) (10 * Math.sin(t * 2 * Math.PI / 5.5345)),0.5f
			);

			// The springs run after all offsets above have been added, so both touch and sway move
			// the hair.
			pFront.update(model, time);
			pSideL.update(model, time);
			pSideR.update(model, time);
			
			pSideL2.update(model, time);
			pSideR2.update(model, time);
			
			pBackL.update(model, time);
			pBackR.update(model, time);
			
			pBackL2.update(model, time);
			pBackR2.update(model, time);
		}
	}

	private int rand() {
		// nextInt(Integer.MAX_VALUE) returns 0..MAX_VALUE-1 and is never negative, so callers can
		// use % size directly as an index.
		return rand.nextInt(Integer.MAX_VALUE);
	}

	private void updateDragMotion(ALive2DModel model) {
	    if (lastTimeSec == 0) {
	    	lastTimeSec = UtSystem.getUserTimeMSec();
	        return;
	    }
	    long curTimeSec = UtSystem.getUserTimeMSec();
	    // Elapsed time measured in 30 fps frames: 33 ms gives about 0.99 and 66 ms about 1.98, so
	    // the allowed acceleration scales with frame time.
	    float deltaTimeWeight = ((curTimeSec - lastTimeSec) * 30.0f) / 1000.0f;
	    lastTimeSec = curTimeSec;

	    // 1フレームあたりの最大速度と最大加速度
	    float MAX_V = 0.17777778f;
	    // For example, at 33 ms MAX_A is about 0.1778 × 0.99 / 4.5 ≈ 0.039 per frame.
	    float MAX_A = MAX_V * deltaTimeWeight / 4.5f;

	    float dx = (faceTargetX - faceX);
	    float dy = (faceTargetY - faceY);
	    // When the face is already at the target, no velocity change and no offsets are applied
	    // this frame.
	    if(dx==0 && dy==0){return;}

	    float d = (float) Math.sqrt(dx * dx + dy * dy);

	    // The desired velocity is MAX_V pointing toward the target. The change needed to reach it
	    // is then limited to a length of MAX_A below, keeping its direction.
	    float vx = (MAX_V * dx / d);
	    float vy = (MAX_V * dy / d);

	    float ax = vx - faceVX;
	    float ay = vy - faceVY;
	    float a = (float) Math.sqrt(ax * ax + ay * ay);

	    if (a < -MAX_A || a > MAX_A) {
	        ax *= MAX_A / a;
	        ay *= MAX_A / a;
	    }
	    faceVX += ax;
	    faceVY += ay;

	    // 最大速度の計算
	    {
	        // Since 16Ad - 8Ad is 8Ad, max_v = (sqrt(A² + 8Ad) - A)/2, the speed that braking by A
	        // per frame can bring to rest within distance d. With A = 0.04, d = 1 gives about
	        // 0.264, which is above MAX_V, so there is no cap. d = 0.01 gives about 0.0146, so the
	        // face slows as it arrives.
	        float max_v = 0.5f * ((float) Math.sqrt(MAX_A * MAX_A + 16 * MAX_A * d - 8 * MAX_A * d) - MAX_A);
	        float cur_v = (float) Math.sqrt(faceVX * faceVX + faceVY * faceVY);

	        if (cur_v > max_v) {
	            faceVX *= max_v / cur_v;
	            faceVY *= max_v / cur_v;
	        }
	    }
	    faceX += faceVX;
	    faceY += faceVY;

	    // Because this is the product of faceX and faceY, only diagonal positions add tilt, and it
	    // stays 0 when either axis is 0.
	    float faceZ = (faceX * faceY);
	    float _weight = 1.0f;
	    // パラメータを実際に設定
	    model.addToParamFloat("PARAM_ANGLE_X", range(faceX * 30, -30, 30), _weight);
	    // Y is negated, so a positive faceY lowers PARAM_ANGLE_Y and PARAM_EYE_BALL_Y.
	    model.addToParamFloat("PARAM_ANGLE_Y", range(-faceY * 30, -30, 30), _weight);
	    model.addToParamFloat("PARAM_ANGLE_Z", range(faceZ * 30, -30, 30), _weight);
	    model.addToParamFloat("PARAM_BODY_ANGLE_X", range(faceX * 5, -10, 10), _weight);
	    model.addToParamFloat("PARAM_EYE_BALL_X", range(faceX, -1, 1), _weight);
	    model.addToParamFloat("PARAM_EYE_BALL_Y", range(-faceY, -1, 1), _weight);
	}

	private float range(float v, float min, float max) {
	    // Clamps v to [min, max]. min is applied first, so if min > max the result is max.
	    if (v < min) v = min;
	    return v > max ? max : v;
	}


	/**
	 * メインモーションが終了していれば記事の自動再生を行う
	 */
	public static void isAbleAutoPlay(){
		// Checks the queue number from the last startMainMotion call, which is 0 before any such
		// call. When that entry is finished, it starts article auto-play and clears the renderer's
		// flag.
		if( mainMotionMgr.isFinished(live2DAppMotionQueueNo) ){
			live2DManager.getArticleListManager().autoPlay();
			LAppRenderer.flgAutoPlay=false;
		}
	}
}
