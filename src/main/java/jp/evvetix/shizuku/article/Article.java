/*
 * Plain data holder for one article: its id, title, genre, type, platform, free flag, posting date
 * and time, select choices, up to four URLs, and per-user subscribed, read and cached flags.
 * Fields are package-private and are filled by the article package's creator.
 */
package jp.evvetix.shizuku.article;

import java.util.ArrayList;

public class Article {
	public static final int ARTICLE_MAX = 8;
	/**
	 * Platform codes at or above this bound are treated as all platforms when parsed.
	 */
	public static final int PLATFORM_TYPE_MAX = 3;
	public static final int PLATFORM_TYPE_ALL = 0;
	public static final int PLATFORM_TYPE_IPHONE = 1;
	public static final int PLATFORM_TYPE_ANDROID= 2;

	
	
	public static final int ARTICLE_TYPE_SOUND_ONLY = 1;
	public static final int ARTICLE_TYPE_NORMAL = 2;
	public static final int ARTICLE_TYPE_SCRIPT = 3;
	public static final int ARTICLE_TYPE_SELECT = 5;
	public static final int ARTICLE_TYPE_NOTIFY = 6;
	public static final int ARTICLE_TYPE_BACK_LOG = 7;
	public static final int ARTICLE_TYPE_SCRIPT_NOTIFY = 8;
	
	String id;
	String title;
	String genre;
	int type;
	int platform;// 0:共通 1:iphone 2:android
	Boolean isFree;
	String date;
	int year;
	int month;
	int day;
	int hour;
	int min;
	/**
	 * Stays null unless the source has SELECT1; otherwise it holds one to four choices in key
	 * order.
	 */
	ArrayList<String> selectList;
	int selected;
	String url1;
	String url2;
	String url3;
	String url4;
	Boolean isSubscription;
	Boolean isRead;
	Boolean isCache;
	
	long timeMSec;
}
