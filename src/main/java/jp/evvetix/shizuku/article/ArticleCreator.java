/*
 * Builds the visible article list from a JSON object whose ARTICLES entry is an array. Each
 * element becomes an Article through createWithJson, which reads its fields, splits its DATE into
 * numbers and sets the subscribed, read and cached flags from two preference stores. parse then
 * drops iPhone-only articles, articles whose type is above ARTICLE_MAX and, outside debug mode,
 * articles dated in the future. Unread notify articles are moved to the front. Every kept notify
 * article is relabelled as a normal one.
 */
package jp.evvetix.shizuku.article;

import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedList;

import jp.evvetix.shizuku.Consts;
import jp.evvetix.shizuku.SaveDataManager;
import jp.evvetix.shizuku.util.UtCalendar;
import jp.live2d.util.Json;

public class ArticleCreator {
	public static ArrayList<Article> parse(Json.Value json ,SharedPreferences sp ,SharedPreferences cacheSp){
		ArrayList<Article> ret = new ArrayList<Article>();
		LinkedList<Article> tmp = new LinkedList<Article>();
		
		ArrayList<Json.Value> alist = json.get("ARTICLES").getVector(null);
		int count = alist.size();
		for(int i=0;i<count;i++){
			Article article = createWithJson(alist.get(i) ,sp ,cacheSp);
			
			// Only common and Android articles pass, so a negative platform code, which
			// createWithJson keeps, is dropped here.
			if ((article.platform == Article.PLATFORM_TYPE_ALL) || (article.platform == Article.PLATFORM_TYPE_ANDROID)) {
			
				// Debug mode shows future-dated articles as well; both branches otherwise apply
				// the same rules.
				if(Consts.isDebugMode){
					// The bound is inclusive, so type 8 (script notify) is kept and anything above
					// it is skipped.
					if(article.type <= Article.ARTICLE_MAX) {
						// Each unread notify is pushed to the front, so several end up in reverse
						// order. For example, unread notifies A then B give [B, A, …]. The type is
						// changed after the insert, and the list holds the same object.
						if((article.type == Article.ARTICLE_TYPE_NOTIFY) && (article.isRead == false)){
						
							tmp.addFirst(article);
							article.type = Article.ARTICLE_TYPE_NORMAL;
						
						}else{
							if(article.type == Article.ARTICLE_TYPE_NOTIFY){
								article.type = Article.ARTICLE_TYPE_NORMAL;
							}
							tmp.add(article);
							
						}
					}
				}
				else{
					// The raw DATE string is checked, not the parsed fields, so a future article
					// is hidden until its time passes.
					if(UtCalendar.isFuture(alist.get(i).get("DATE").toString()) == false){
						if(article.type <= Article.ARTICLE_MAX) {

							if((article.type == Article.ARTICLE_TYPE_NOTIFY) && (article.isRead == false)){
								tmp.addFirst(article);
								article.type = Article.ARTICLE_TYPE_NORMAL;
							}else{
								if(article.type == Article.ARTICLE_TYPE_NOTIFY){
									article.type = Article.ARTICLE_TYPE_NORMAL;
								}
								
								tmp.add(article);
							}
						}
					}
				}
			}
		}
		
		// 通知物記事は先頭に表示
		
		for(int i=0;i<tmp.size();i++){
			ret.add(tmp.get(i));
		}
		
		return ret;
	}
		
		
	
	public static Article createWithJson(Json.Value jsonValue ,SharedPreferences sp ,SharedPreferences cacheSp) {
		Article ret = new Article();
		
		ret.id = jsonValue.get("ID").toString();
		ret.title = jsonValue.get("TITLE").toString();
		ret.genre = jsonValue.get("GENRE").toString();
		ret.type = jsonValue.get("TYPE").toInt();
		
		// A missing PLATFORM or a code of 3 or more falls back to all platforms.
		if(jsonValue.get("PLATFORM") == null){
			ret.platform = Article.PLATFORM_TYPE_ALL;
		}else{
			ret.platform = jsonValue.get("PLATFORM").toInt();
			if(ret.platform >= Article.PLATFORM_TYPE_MAX){
				ret.platform = Article.PLATFORM_TYPE_ALL;
			}
		}
		
		// Only the exact strings "true" and "false" are recognised. Any other value is logged and
		// counted as free.
		if(jsonValue.get("FREE").toString().equals("true")){
			ret.isFree = true;
		}
		else if(jsonValue.get("FREE").toString().equals("false")){
			ret.isFree = false;
		}
		else {
			ret.isFree = true;
			Log.w("Shizuku no jikan","free? : "+jsonValue.get("FREE").toString()) ;
		}
		ret.date = jsonValue.get("DATE").toString();
		
		// DATE must look like year/month/day hour:minute. For example, "1/2/3 4:5" gives year 1,
		// month 2, day 3, hour 4, min 5. A missing part throws an index exception, and a
		// non-number throws a NumberFormatException.
		String []tmp = ret.date.split("/");
		String []tmp1 = tmp[2].split(" ");
		String []tmp2 = tmp1[1].split(":");
		ret.year = new Integer(tmp[0]);
		ret.month = new Integer(tmp[1]);
		ret.day = new Integer(tmp1[0]);
		ret.hour = new Integer(tmp2[0]);
		ret.min = new Integer(tmp2[1]);
		
		// Choices are read in order and stop at the first missing key, so SELECT3 without SELECT2
		// is ignored.
		if(jsonValue.get("SELECT1") != null){
			ret.selectList = new ArrayList<String>();
			String str = jsonValue.get("SELECT1").toString();
			ret.selectList.add(str);
			
			if(jsonValue.get("SELECT2") != null){
				str = jsonValue.get("SELECT2").toString();
				ret.selectList.add(str);
				if(jsonValue.get("SELECT3") != null){
					str = jsonValue.get("SELECT3").toString();
					ret.selectList.add(str);
					if(jsonValue.get("SELECT4") != null){
						str = jsonValue.get("SELECT4").toString();
						ret.selectList.add(str);
					}
				}
			}
		}
		
		if(jsonValue.get("URL1") != null){
			ret.url1 = jsonValue.get("URL1").toString();
		}
		if(jsonValue.get("URL2") != null){
			ret.url2 = jsonValue.get("URL2").toString();
		}
		if(jsonValue.get("URL3") != null){
			ret.url3 = jsonValue.get("URL3").toString();
		}
		if(jsonValue.get("URL4") != null){
			ret.url4 = jsonValue.get("URL4").toString();
		}
		if(Consts.isDebugMode){
			ret.isSubscription = true;
		}
		else{
			// Free articles are never marked subscribed. A paid article is marked only when
			// SaveDataManager reports a subscription for its year and month.
			if((ret.isFree == false)
			 &&(SaveDataManager.isSubscription(sp ,ret.year ,ret.month) == true)){
				ret.isSubscription = true;
			}
			else{
				ret.isSubscription = false;
			}
		}
		if(SaveDataManager.isAreadyRead(sp ,ret.id) == true){
			ret.isRead = true;
		}
		else{
			ret.isRead = false;
		}
		// The cached flag comes from the separate cache store, not from sp.
		if(SaveDataManager.isCache(cacheSp ,ret.id) == true){
			ret.isCache= true;
		}
		else{
			ret.isCache= false;
		}
		return ret;
	}


}
