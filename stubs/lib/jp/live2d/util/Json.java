/*
 * Plain stand-in for the Live2D SDK (not the real library), written from the app's calls.
 */
package jp.live2d.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * JSON values; the parsing is org.json's.
 */
public class Json {
	public static Value parseFromBytes(byte[] buf) {
		try {
			return new Value(new JSONTokener(new String(buf, StandardCharsets.UTF_8)).nextValue());
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}

	public static class Value {
		private Object val;

		Value(Object val) {
			this.val = val;
		}

		/** null when this is not an object or has no such key */
		public Value get(String key) {
			Object o = (val instanceof JSONObject) ? ((JSONObject) val).opt(key) : null;
			return o == null ? null : new Value(o);
		}

		/** the array's values, or def when this is not an array */
		public ArrayList<Value> getVector(ArrayList<Value> def) {
			if (!(val instanceof JSONArray)) return def;
			JSONArray a = (JSONArray) val;
			ArrayList<Value> ret = new ArrayList<Value>();
			for (int i = 0; i < a.length(); i++) {
				ret.add(new Value(a.opt(i)));
			}
			return ret;
		}

		public int toInt() {
			return (val instanceof Number) ? ((Number) val).intValue() : Integer.parseInt(val.toString());
		}

		@Override
		public String toString() {
			return val.toString();
		}
	}
}
