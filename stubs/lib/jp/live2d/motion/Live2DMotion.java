/*
 * Plain stand-in for the Live2D SDK (not the real library), written from the app's calls.
 */
package jp.live2d.motion;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import jp.live2d.ALive2DModel;

/**
 * A .mtn motion: "$fps=N" and "PARAM_ID=v1,v2,..." rows (one value per frame), '#' lines are comments.
 * It lasts (longest row's frame count) / fps seconds.
 */
public class Live2DMotion {
	private float fps = 30;
	private LinkedHashMap<String, float[]> rows = new LinkedHashMap<String, float[]>();
	private int fadeIn, fadeOut;

	public static Live2DMotion loadMotion(byte[] buf) {
		Live2DMotion mo = new Live2DMotion();
		for (String line : new String(buf, StandardCharsets.UTF_8).split("\n")) {
			line = line.trim();
			if (line.length() == 0 || line.startsWith("#")) continue;
			int eq = line.indexOf('=');
			String key = line.substring(0, eq).trim();
			String[] vs = line.substring(eq + 1).split(",");
			if (key.equals("$fps")) {
				mo.fps = Float.parseFloat(vs[0].trim());
				continue;
			}
			float[] row = new float[vs.length];
			for (int i = 0; i < vs.length; i++) {
				row[i] = Float.parseFloat(vs[i].trim());
			}
			mo.rows.put(key, row);
		}
		return mo;
	}

	public void setFadeIn(int msec) {
		fadeIn = msec;
	}

	public void setFadeOut(int msec) {
		fadeOut = msec;
	}

	public void reinit() {
		// play state is kept by MotionQueueManager in the stand-in, so there is nothing to reset
	}

	long getDurationMSec() {
		int frames = 0;
		for (float[] row : rows.values()) {
			frames = Math.max(frames, row.length);
		}
		return (long) (frames * 1000 / fps);
	}

	/** sets each row's value at this time, blended in and out over the fade times */
	void updateParam(ALive2DModel model, long elapsed) {
		float w = 1;
		if (fadeIn > 0) w = Math.min(w, (float) elapsed / fadeIn);
		if (fadeOut > 0) w = Math.min(w, (float) (getDurationMSec() - elapsed) / fadeOut);
		int frame = (int) (elapsed * fps / 1000);
		for (Map.Entry<String, float[]> e : rows.entrySet()) {
			float[] row = e.getValue();
			float v = row[Math.min(frame, row.length - 1)];
			float cur = model.getParamFloat(e.getKey());
			model.setParamFloat(e.getKey(), cur + (v - cur) * w);
		}
	}
}
