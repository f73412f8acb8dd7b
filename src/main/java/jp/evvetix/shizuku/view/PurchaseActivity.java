/*
 * Screen for buying one monthly issue, chosen by the YEAR and MONTH extras. A click on the button
 * binds the billing service. Once connected, it checks billing support at API version 3, issues a
 * buy request for the item, then lists the items the account owns. Only if the item is in that
 * list does it store the subscription, set MainActivity.reset and close; otherwise a toast says
 * the purchase did not complete.
 */
package jp.evvetix.shizuku.view;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;

import jp.evvetix.shizuku.R;
import jp.evvetix.shizuku.SaveDataManager;

/**
 * 月号の購入画面（YEAR, MONTH の月を買う）
 */
public class PurchaseActivity extends Activity {
	/**
	 * Month names, indexed by month - 1.
	 */
	static final int[] BUY_MONTH = {
		R.string.buyJanuary, R.string.buyFebruary, R.string.buyMarch, R.string.buyApril,
		R.string.buyMay, R.string.buyJune, R.string.buyJuly, R.string.buyAugst,
		R.string.buySeptember, R.string.buyOctober, R.string.buyNovember, R.string.buyDecember };

	int year, month;
	String sku;
	private IInAppBillingService mIInAppBillingService;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// ステータスバー表示を消す
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// requestWindowFeature must come before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.purchase_activity);

		// The item id built below does not zero-pad the month: month 9 gives an id ending in .9.
		year = getIntent().getIntExtra("YEAR", 0);
		month = getIntent().getIntExtra("MONTH", 0);
		// アイテムIDは jp.evvetix.shizuku.<年>.<月>（SettingActivityのリストアと同じ形）
		sku = "jp.evvetix.shizuku." + year + "." + month;

		TextView txtMonth = (TextView) findViewById(R.id.textView1);
		// MONTH must be 1 to 12 here, since the index is month - 1.
		txtMonth.setText(year + "年" + getString(BUY_MONTH[month - 1]));

		ImageButton btnBuy = (ImageButton) findViewById(R.id.buy);
		btnBuy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
				// bindService returns false when no service could be bound.
				if (!bindService(serviceIntent, mServiceConnection, Context.BIND_AUTO_CREATE)) {
					notCompleted();
				}
			}
		});
	}

	void notCompleted() {
		Toast.makeText(this, "購入が完了しませんでした", Toast.LENGTH_LONG).show();
	}

	private ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			mIInAppBillingService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mIInAppBillingService = IInAppBillingService.Stub.asInterface(service);
			boolean bought = false;
			try {
				// A response of 0 means success; any other code leaves bought false.
				if (mIInAppBillingService.isBillingSupported(3, getPackageName(), "inapp") == 0) {
					// 購入を依頼し、ストアが所有済みと返したときだけ購入済みとする
					mIInAppBillingService.getBuyIntent(3, getPackageName(), sku, "inapp", "");
					Bundle ownedItems = mIInAppBillingService.getPurchases(3, getPackageName(), "inapp", null);
					if (ownedItems.getInt("RESPONSE_CODE") == 0) {
						ArrayList<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
						bought = ownedSkus.contains(sku);
					}
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			// Unbound on every path, so each click binds again.
			unbindService(mServiceConnection);

			if (bought) {
				SaveDataManager.setSubscription(SaveDataManager.getSharedPreference(PurchaseActivity.this), year, month, true);
				MainActivity.reset = true;
				finish();
			} else {
				notCompleted();
			}
		}
	};
}
