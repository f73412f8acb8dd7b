/*
 * Stores small per-user flags and numbers in Android SharedPreferences. Callers get a preferences
 * object from one of the two getters ("info" or "cache") and pass it to the static accessors.
 * Setters commit synchronously, and most return whether the write succeeded; setFileSize and
 * setUserID discard that result. Per-book keys append the book id to a prefix, monthly
 * subscription keys append the year and a zero-padded month, and missing keys read as false or 0,
 * or 1 for the cache size.
 */
package jp.evvetix.shizuku;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import jp.evvetix.shizuku.util.UtCalendar;

public class SaveDataManager {
	static final String IS_CACHE_ON_STARTED = "IS_CACHE_ON_STARTED";
	static final String IS_SELECT_SKIP = "IS_SELECT_SKIP";
	static final String USER_ID = "USER_ID";
	/**
	 * The book id is appended with no separator, so book 42 is stored under AREADY_READ_42.
	 */
	static final String AREADY_READ = "AREADY_READ_";
	static final String SUBSCRIPTION = "SUBSCRIPTION_";
	static final String CACHE = "CACHE_";
	static final String FILE_SIZE = "FILE_SIZE";
	static final String CACHE_SIZE_MB = "CACHE_SIZE";


	public static SharedPreferences getSharedPreference(Activity activity){
		return activity.getSharedPreferences("info", Context.MODE_PRIVATE);
				
	}
	/**
	 * A separate "cache" file lets clearCache wipe it without touching the "info" preferences.
	 */
	public static SharedPreferences getCacheSharedPreference(Activity activity){
		return activity.getSharedPreferences("cache", Context.MODE_PRIVATE);	
	}
	
	public static Boolean isAreadyRead(SharedPreferences sp, String book_id){
		return sp.getBoolean(AREADY_READ+book_id, false);	
	}
	
	public static boolean setAreadyRead(SharedPreferences sp, String book_id, boolean bool){
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean(AREADY_READ+book_id, bool);
		return editor.commit();
	}
	
	public static Boolean isCache(SharedPreferences sp, String book_id){
		return sp.getBoolean(CACHE+book_id, false);	
	}
	
	public static boolean setCache(SharedPreferences sp, String book_id, boolean bool){
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean(CACHE+book_id, bool);
		return editor.commit();
	}
	
	public static boolean clearCache(Activity activity){
		SharedPreferences sp = getCacheSharedPreference(activity);
		// clear() drops every key in the cache preferences file at once; the result is false if
		// the commit fails.
		return sp.edit().clear().commit();
	}
	
	/*
	 * 現在か現在の前の月を購入でいい場合に使う
	 * 
	 */
	public static Boolean isSubscriptionRecently(SharedPreferences sp){
		int this_year = UtCalendar.getYear();
		int last_year = this_year;
		
		// The wrap below assumes getMonth returns 1 to 12: in January, month 0 becomes December of
		// the previous year, so 2024/1 also checks 2023/12.
		int this_month = UtCalendar.getMonth();
		int last_month = this_month - 1;
		if(last_month == 0) {
			last_month = 12;
			last_year = this_year - 1;
		}

		// True when either month's flag is set; the ternary returns the same value, boxed as a
		// Boolean.
		return  isSubscription(sp, this_year, this_month) || isSubscription(sp, last_year, last_month)
				?true:false;
	}
	
	
	/*
	 * 月ごとの購入管理
	 */
	public static Boolean isSubscription(SharedPreferences sp, int year, int month){
		// %02d pads the month, so 2024 and 3 give the key SUBSCRIPTION_2024_03; setSubscription
		// builds keys with the same format so reads match writes.
		String formatted_date = String.format("%d_%02d", year, month);
		return sp.getBoolean(SUBSCRIPTION+formatted_date, false);	
	}
	/*
	 * 月ごとの購入管理
	 */
	public static boolean setSubscription(SharedPreferences sp, int year, int month, boolean bool){
		String formatted_date = String.format("%d_%02d", year, month);
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean(SUBSCRIPTION+formatted_date, bool);
		return editor.commit();
	}
	
	public static Boolean isCacheOnStarted(SharedPreferences sp){
		return sp.getBoolean(IS_CACHE_ON_STARTED, false);	
	}
	
	public static boolean setCacheOnStarted(SharedPreferences sp, boolean bool){
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean(IS_CACHE_ON_STARTED, bool);
		return editor.commit();
	}
	
	public static Boolean isSelectSkip(SharedPreferences sp){
		return sp.getBoolean(IS_SELECT_SKIP, false);	
	}
	
	public static boolean setSelectSkip(SharedPreferences sp, boolean bool){
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean(IS_SELECT_SKIP, bool);
		return editor.commit();
	}
	
	/*
	 * キャッシュサイズ
	 */
	public static int getCacheSize(SharedPreferences sp){
		// Returns 1 when no size has been saved yet.
		return sp.getInt(CACHE_SIZE_MB, 1);
	}
	
	/*
	 * キャッシュサイズ
	 */
	public static boolean setCacheSize(SharedPreferences sp, int size){
		SharedPreferences.Editor editor = sp.edit();
		editor.putInt(CACHE_SIZE_MB, size);
		return editor.commit();
	}
	/*
	 * ファイルサイズ
	 */
	public static int getFileSize(SharedPreferences sp){
		return sp.getInt(FILE_SIZE, 0);
	}
	
	/*
	 * ファイルサイズ
	 */
	public static void setFileSize(SharedPreferences sp, int size){
		SharedPreferences.Editor editor = sp.edit();
		editor.putInt(FILE_SIZE, size);
		// The commit result is dropped, so a failed write goes unreported.
		editor.commit();
	}
	

	public static int getUserID(SharedPreferences sp){
		// Returns 0 when no id has been stored.
		return sp.getInt(USER_ID, 0);
	}
	public static void setUserID(SharedPreferences sp, int id){
		SharedPreferences.Editor editor = sp.edit();
		editor.putInt(USER_ID, id);
		editor.commit();
	}
}
