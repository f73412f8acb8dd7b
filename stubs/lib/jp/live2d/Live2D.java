/*
 * Plain stand-in for the Live2D SDK (not the real library), written from the app's calls.
 */
package jp.live2d;

public class Live2D {
	public static final boolean L2D_RANGE_CHECK_POINT = true;

	public static void init() {
		// the stand-in has nothing to set up
	}
}
