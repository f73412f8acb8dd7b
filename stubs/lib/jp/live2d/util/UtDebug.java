/*
 * Plain stand-in for the Live2D SDK (not the real library), written from the app's calls.
 */
package jp.live2d.util;

public class UtDebug {
	public static void println(String msg) {
		System.out.println(msg);
	}

	public static void error(String msg) {
		System.err.println(msg);
	}
}
