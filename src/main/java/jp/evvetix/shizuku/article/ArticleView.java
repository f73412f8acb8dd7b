/*
 * Holds the display values for one list row: title, trimmed date, genre, a month or back-log image
 * and a status dot. ArticleListManager fills one per article, and the adapter reads them back
 * through the getters.
 */
package jp.evvetix.shizuku.article;

import android.graphics.Bitmap;

/*
	summury:	ArticleListに表示する記事の情報を保持するクラス
				表示するもの
					・文字情報
						タイトル・日付・ジャンル
					・画像
					・ドット

 */
public class ArticleView {
	private String title;
	private String date;
	private String genre;
	private Bitmap monthImage;
	private Bitmap dotImage;
	private boolean isBackLog = false;

	public String getTITLE(){return title;}
	public void setTITLE(String title){this.title = title;}

	public String getDATE(){return date;}
	/**
	 * Keeps only the characters from index 5 onward; a null string or one shorter than five
	 * characters throws.
	 */
	public void setDATE(String date){this.date = date.substring(5);}

	public String getGENRE(){return genre;}
	public void setGENRE(String genre){this.genre = genre;}

	public void setMonthImage(Bitmap monthImage){ this.monthImage = monthImage; }
	public Bitmap getMonthImage(){ return monthImage; }

	public void setDotImage(Bitmap ballImage){ this.dotImage = ballImage; }
	public Bitmap getDotImage(){ return dotImage; }

	public void setBackLog(boolean isBackLog){ this.isBackLog = isBackLog; }
	public boolean isBackLog(){ return isBackLog; }

}
