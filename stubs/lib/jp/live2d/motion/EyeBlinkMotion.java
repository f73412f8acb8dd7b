/*
 * Plain stand-in for the Live2D SDK (not the real library), written from the app's calls.
 */
package jp.live2d.motion;

import jp.live2d.ALive2DModel;
import jp.live2d.util.UtSystem;

/**
 * Once every interval the eyes close over 100 ms and open again over 150 ms.
 */
public class EyeBlinkMotion {
	private static final int CLOSING = 100;
	private static final int OPENING = 150;

	private int interval;

	public void setInterval(int msec) {
		interval = msec;
	}

	public void setParam(ALive2DModel model) {
		long t = UtSystem.getUserTimeMSec() % interval;
		float open;
		if (t < CLOSING) {
			open = 1 - (float) t / CLOSING;
		} else if (t < CLOSING + OPENING) {
			open = (float) (t - CLOSING) / OPENING;
		} else {
			open = 1;
		}
		model.setParamFloat("PARAM_EYE_L_OPEN", open);
		model.setParamFloat("PARAM_EYE_R_OPEN", open);
	}
}
