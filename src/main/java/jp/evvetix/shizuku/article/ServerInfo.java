/*
 * Parses the boot JSON into info, resource and post server lists, a homepage and optional system
 * fields. createWithJson returns null when any of the four lists is missing; otherwise it orders
 * the resource servers with ratingSort, a weighted random draw in which servers with higher rates
 * tend to come first.
 */
package jp.evvetix.shizuku.article;

import java.util.ArrayList;
import java.util.Random;

import jp.live2d.util.Json;
import jp.live2d.util.UtDebug;

public class ServerInfo{

	ArrayList<String> infoServers;
	ArrayList<String> resServers;
	ArrayList<String> postServers;
	String homepage;
	/**
	 * Rates stay in the order read from the JSON while resServers is reordered, so equal indices
	 * no longer refer to the same server.
	 */
	ArrayList<Integer> resServersRate;

	Boolean systemQuit;
	String script;
	String version;
	String systemMessage;

	public ServerInfo(){
		infoServers = new ArrayList<String>();
		resServers = new ArrayList<String>();
		postServers = new ArrayList<String>();
		homepage = null;
		resServersRate = new ArrayList<Integer>();
	}

	public static ServerInfo createWithJson(Json.Value json){
		ServerInfo ret = new ServerInfo();

		// getに失敗するとnullじゃなくて、
		// 多分↓のようなvalueが返ってくる
		//		Json.Value [val=null,type=null]
		//
		// なにかとんでもないことが起きてる可能性があるので
		// システムに関係ない情報はnullじゃないかチェックしてる
		Json.Value system = json.get("SYSTEM");
		if(system != null){
			ret.version = system.get("REQUIRED_APP_VERSION").toString();
			ret.systemMessage = system.get("SYSTEM_MESSAGE").toString();
			// Quit is set only for the exact text "true".
			ret.systemQuit = system.get("SYSTEM_QUIT").toString().equals("true");
		}

		ArrayList<Json.Value> info = json.get("INFO_SERVER").getVector(null);
		ArrayList<Json.Value> res = json.get("RES_SERVER").getVector(null);
		ArrayList<Json.Value> post = json.get("POST_SERVER").getVector(null);
		ArrayList<Json.Value> home = json.get("HOMEPAGE").getVector(null);

		// これら4つのデータが取得できなければ
		// 他に何にもしない
		if(info == null || res == null || post == null || home == null){
			UtDebug.println("ServerInfo parseError");
			return null;
		}

		Json.Value v;
		ArrayList<String> tmpResServers;

		// Each list loop stops at its first null entry.
		for(int i=0;i<info.size();i++){
			v = info.get(i);
			if(v == null) break;
			ret.infoServers.add(v.get("url").toString());
		}
		tmpResServers = new ArrayList<String>();
		for(int i=0;i<res.size();i++){
			v = res.get(i);
			if(v == null) break;
			tmpResServers.add(v.get("url").toString());
			ret.resServersRate.add(v.get("rate").toInt());
		}
		ret.resServers = ratingSort(tmpResServers, ret.resServersRate);
		for(int i=0;i<post.size();i++){
			v = post.get(i);
			if(v == null) break;
			ret.postServers.add(v.get("url").toString());
		}
		// Only the first HOMEPAGE entry is used.
		ret.homepage = home.get(0).get("url").toString();

		return ret;
	}

	// ランダムに受け取ったリストを並び替える
	public static ArrayList<String> ratingSort(ArrayList<String> src, ArrayList<Integer> rates) {
		long seed = System.currentTimeMillis();
		ArrayList<String> ret = new ArrayList<String>();
		Random r = new Random(seed);
		// The rates are copied so the caller's list survives, but src is emptied as servers are
		// drawn.
		rates = new ArrayList<Integer>(rates); // resServersRateは残す
		int len = src.size();
		for (int j = 0; j < len; j++) {
			int max = 0;
			for (int i = 0; i < rates.size(); i++) {
				max += rates.get(i);
			}
			// With rates 1, 3 and 6 the sum is 10: n of 0 picks the first server, 1 to 3 the
			// second and 4 to 9 the third, which is then removed before the draw repeats over the
			// rest; the rates must sum to more than zero because nextInt needs a positive bound.
			int n = r.nextInt(max);
			int tmp = 0;
			for (int i = 0; i < rates.size(); i++) {
				tmp += rates.get(i);
				if (n < tmp) {
					ret.add(src.get(i));
					src.remove(i);
					rates.remove(i);
					break;
				}
			}
		}
		return ret;
	}

}
