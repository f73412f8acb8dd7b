/*
 * Blocking HTTP helpers over HttpURLConnection: a GET that returns the body only on status 200 and
 * can also save it to a file, and a form POST. The most recent connection is kept in http so close
 * can disconnect it; an instance therefore tracks only one request at a time. isConnected reports
 * whether any network is active.
 */
package jp.evvetix.shizuku.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import jp.live2d.util.UtFile;

public class WebAccess {
	private HttpURLConnection http = null;

	// HTTPで取得してpathに書き込む。失敗や200以外はnull
	public byte[] download(String url, String path) {
		byte[] data = download(url);
		if (data == null) {
			return null;
		}
		try {
			File file = new File(path);
			// Creates any missing folders above the target so the output stream can open.
			file.getParentFile().mkdirs();
			FileOutputStream out = new FileOutputStream(file);
			out.write(data);
			out.close();
			return data;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	public byte[] download(String url) {
		try {
			http = (HttpURLConnection) new URL(url).openConnection();
			// Any status other than 200 is logged and the method returns null.
			if (http.getResponseCode() != HttpURLConnection.HTTP_OK) {
				Log.d("shizuku no jikan", "download " + http.getResponseCode() + " : " + url);
				return null;
			}
			return UtFile.load(http.getInputStream());
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	// mapをフォームとしてPOST
	public void post(String url, Map<String, String> map) {
		try {
			StringBuilder body = new StringBuilder();
			for (Map.Entry<String, String> e : map.entrySet()) {
				// An '&' goes before every pair except the first, and keys and values are encoded
				// as UTF-8: {a="x y"} becomes a=x+y.
				if (body.length() != 0) body.append('&');
				body.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(e.getValue(), "UTF-8"));
			}
			http = (HttpURLConnection) new URL(url).openConnection();
			http.setDoOutput(true);
			http.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = http.getOutputStream();
			out.write(body.toString().getBytes("UTF-8"));
			out.close();
			// Reading the response code completes the request; a non-200 answer is only logged.
			if (http.getResponseCode() != HttpURLConnection.HTTP_OK) {
				Log.d("shizuku no jikan", "post " + http.getResponseCode() + " : " + url);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void close() {
		if (http != null) {
			http.disconnect();
		}
	}

	public static boolean isConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
