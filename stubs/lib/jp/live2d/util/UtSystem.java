/*
 * Plain stand-in for the Live2D SDK (not the real library), written from the app's calls.
 */
package jp.live2d.util;

import android.os.SystemClock;

public class UtSystem {
	/** milliseconds since boot (under Robolectric the clock the looper idles) */
	public static long getUserTimeMSec() {
		return SystemClock.uptimeMillis();
	}
}
