/*
 * Settings screen that loads the stored preferences into its toggles and cache-size slider and
 * keeps edits in those widgets and in palam until the save button writes them back and closes the
 * screen. The debug toggle is the exception: it changes Consts.isDebugMode at once and is never
 * saved. The options menu's delete item wipes the cached article folders in app storage and on the
 * SD card. The restore button binds the in-app billing service. When it connects, every owned
 * purchase is recorded as a subscription, MainActivity.reset is set and the screen closes.
 */
package jp.evvetix.shizuku.view;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.android.vending.billing.IInAppBillingService;

import java.io.File;
import java.util.ArrayList;

import jp.evvetix.shizuku.Consts;
import jp.evvetix.shizuku.R;
import jp.evvetix.shizuku.SaveDataManager;
import jp.evvetix.shizuku.util.Util;

/**
 * 設定メニュー画面
 */
public class SettingActivity extends Activity{
	/**
	 * This class only ever sets it to true, just after requesting the billing bind.
	 */
	public static boolean isRestore = false; // リストア中か否か
	SharedPreferences sp;
	SeekBar limit;
	/**
	 * Slider index from 0 to 6, not a byte count; this index is what save stores as the cache
	 * size.
	 */
	int palam;
	ToggleButton tBtnChoices,tBtnAutoCache,tBtnAutoDebug;
	Button btnCacheDelete, iBtnTransaction;
	Context mContext;
	
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// ステータスバー表示を消す
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Must run before setContentView, which is why it comes right after the window flags.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.setting_activity);
		
		mHandler = new Handler();

		// TextView ver
		TextView txtVerInfo = (TextView) findViewById(R.id.packageInfo);
		txtVerInfo.setText(Util.getVersion(this)); //パッケージの情報を得る

		// 変数
		tBtnChoices = (ToggleButton) findViewById(R.id.choices);
		tBtnAutoCache = (ToggleButton) findViewById(R.id.autoCache);
		tBtnAutoDebug = (ToggleButton) findViewById(R.id.debugButton);
		iBtnTransaction= (Button) findViewById(R.id.many);
		ImageButton iBtnSave = (ImageButton) findViewById(R.id.saveButton);
		
		// Read before the widgets are filled below, and shared with the save listener.
		sp = SaveDataManager.getSharedPreference(SettingActivity.this);
		
		// 呼び出し
		setCacheSizeText(SaveDataManager.getCacheSize(sp));
		tBtnChoices.setChecked(SaveDataManager.isSelectSkip(sp));
		tBtnAutoCache.setChecked(SaveDataManager.isCacheOnStarted(sp));
		mContext = this;
		
		//選択スキップ（保存ボタンで反映）
		tBtnChoices.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			}
		});
		
		//起動時キャッシュ作成（保存ボタンで反映）
		tBtnAutoCache.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			}
		});
		
		//購入情報のリストア
		iBtnTransaction.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				restoreDatabase();
			}
		});
		
		// デバッグモードのON/OFF処理
		tBtnAutoDebug.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
				// Takes effect immediately and is not written to preferences, so it is kept only
				// in memory.
				if(isChecked){
					Consts.isDebugMode = true;
				} else{
					Consts.isDebugMode = false;
				}
			}
		});
		

		// 保存＋すべての設定処理
		iBtnSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// All three values are written in one step, so leaving by the back button discards
				// every edit.
				SaveDataManager.setSelectSkip(sp, tBtnChoices.isChecked());
				SaveDataManager.setCacheOnStarted(sp, tBtnAutoCache.isChecked());
				SaveDataManager.setCacheSize(sp, palam);
				
				finish();
			}
		});
		
		// SeekBarでの管理
		limit = (SeekBar) findViewById(R.id.limit);
		limit.setMax(6);
		// Seeded from the stored value so that saving without touching the slider keeps the
		// current size.
		palam = SaveDataManager.getCacheSize(sp);
		// The listener is attached only after this call, so the label set at the start of onCreate
		// stays as it is.
		limit.setProgress(SaveDataManager.getCacheSize(sp));
		limit.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Reads the bar itself rather than the progress argument. For example, dragging to
				// 3 stores 3 and shows "10MB".
				palam = limit.getProgress();
				setCacheSizeText(palam);
			}
		});
		
		// デバッグメニュー（非表示）
		FrameLayout debugMenuFrame = (FrameLayout) findViewById(R.id.debug);
		debugMenuFrame.setVisibility(View.GONE);
		
	}

	protected void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * キャッシュサイズ制限の表示を設定する
	 * @param p　SeekBarの値
	 */
	void setCacheSizeText(int p) {
		TextView txtPalam = (TextView) findViewById(R.id.txt_limited);
		// A value outside 0 to 6 matches no case, so the label keeps its previous text.
		switch (p) {
		case 0: {
			txtPalam.setText("最小");
			break;
		}
		case 1: {
			txtPalam.setText("1MB");
			break;
		}
		case 2: {
			txtPalam.setText("5MB");
			break;
		}
		case 3: {
			txtPalam.setText("10MB");
			break;
		}
		case 4: {
			txtPalam.setText("50MB");
			break;
		}
		case 5: {
			txtPalam.setText("100MB");
			break;
		}
		case 6: {
			txtPalam.setText("制限しない");
			break;
		}
		}
	}
	
 	/**
	 * 画面を戻る
	 * @param view
	 */
	public void onClick_btnBack(View view){
		finish();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// メニューインフレータクラスを取得
		MenuInflater inflater = getMenuInflater();
		// インフレートする
		inflater.inflate(R.menu.menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_delete:		// アイテムの削除が選択された時
			cacheDelete();
			break;
		}

		// The superclass is still called after deletion, so the result follows its default
		// handling.
		return super.onOptionsItemSelected(item);
	}

	/**
	 * キャッシュクリアを行う
	 */
	void cacheDelete() {
		// The app's internal cache folder is cleared first. The SD card copy is cleared only if
		// external storage is mounted.
		File file = new File("/data/data/jp.evvetix.shizuku/articles");
		delete(file);

		// SDカード判断
		if (Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {
			// SDカードのパスの取得
			File sdCardFile = Environment.getExternalStorageDirectory();
			String sdCardPath = sdCardFile.getPath();

			// 取得したパスにアクセス
			File fileSD = new File(sdCardPath + "/ShizukuTalk/articles");
			delete(fileSD);
		}
	}

	/**
	 * キャッシュ情報をクリアし、ファイル・ディレクトリを再帰的に削除する
	 * @param file　削除対象のファイルまたはディレクトリ
	 */
	private void delete(File file) {
		// Runs on every recursive call, so the stored cache info is cleared once for each file and
		// folder visited.
		SaveDataManager.clearCache(this);

		if (file.exists()) { //ファイルがあるか否か
			if (file.isFile()){ //ファイルなら削除
				file.delete();
			}
			if (file.isDirectory()) { //ディレクトリか否か判断
				File files[] = file.listFiles(); //中身を持ってくる

				// 中身を再帰的に削除
				for (int i = 0; i < files.length; i++) {
					delete(files[i]);
				}

				file.delete(); //ディレクトリ削除
			}
		}
	}
	
	/*
	 * インアプリ絡み
	 */
	
	public void onRestore() {
		Toast.makeText(this, 
				"リストア中です。少々お待ちください。", 
				Toast.LENGTH_LONG).show();
	}

	public void onCancel() {
		Toast.makeText(this,
				"リストア中です。少々お待ちください。", 
				Toast.LENGTH_LONG).show();
	}
	
	private void restoreDatabase() {
		Toast.makeText(this, "リストア開始", Toast.LENGTH_LONG).show();
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		// Binding is asynchronous, so the actual restore work happens later in onServiceConnected.
		bindService(serviceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
		isRestore = true;
	}
	
	// インスタンス変数
	private IInAppBillingService mIInAppBillingService;					// リストア用
	private Handler mHandler;
	   
	private ServiceConnection mServiceConnection = new ServiceConnection() {	// 購読確認用
		@Override
		public void onServiceDisconnected(ComponentName name) {
			// The stored reference is dropped so that no stale binder is used after the service
			// goes away.
			mIInAppBillingService = null;
			Toast.makeText(mContext, "リストアに失敗しました。再度ご確認ください", Toast.LENGTH_LONG).show();
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			Toast.makeText(mContext, "リストア中です少々お待ちください", Toast.LENGTH_LONG).show();
			mIInAppBillingService = IInAppBillingService.Stub.asInterface(service);
			try {
				// サポート確認
				int response = mIInAppBillingService.isBillingSupported(3, getPackageName(), "inapp");
				if (response == 0) {
					// アイテム取得
					Bundle ownedItems = mIInAppBillingService.getPurchases(3, getPackageName(), "inapp", null);
					// A RESPONSE_CODE of 0 means the owned-item list is present in the bundle.
					int items = ownedItems.getInt("RESPONSE_CODE");
					if (items == 0) {
						ArrayList<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
						int size = ownedSkus.size();
						for (int i = 0; i < size; i++) {
							// The package prefix is stripped and the rest is split on the dot. For
							// example, "jp.evvetix.shizuku.7.3" becomes year 7 and month 3.
							String items2 = ownedSkus.get(i).substring("jp.evvetix.shizuku.".length());
							String[] yearAndMonth = items2.split("\\.");
							int y = Integer.parseInt(yearAndMonth[0]);
							int m = Integer.parseInt(yearAndMonth[1]);
							onCompleteSubscription(y, m);
						}
					}
					
					// サービス切断・完了のお返事
					if (mServiceConnection != null) {
						// The service is unbound and the screen finished only when billing is
						// supported. Otherwise the binding and the screen both remain.
						unbindService(mServiceConnection);
					}
					Toast.makeText(mContext, "リストア完了", Toast.LENGTH_LONG).show();
					MainActivity.reset = true;
					finish();
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	};
	
	public void onCompleteSubscription (int year, int month) {
		// Fetches preferences fresh instead of using sp, and marks the given year and month as
		// purchased.
		SaveDataManager.setSubscription(SaveDataManager.getSharedPreference(this),year, month, true);
	}
}
