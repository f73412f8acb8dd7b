/*
 * Plain stand-in for the Live2D SDK (not the real library), written from the app's calls.
 */
package jp.live2d.physics;

import java.util.ArrayList;

import jp.live2d.ALive2DModel;

/**
 * No pendulum here: update passes the weighted sum of the source parameters to the targets.
 */
public class PhysicsHair {
	public enum Src { SRC_TO_X, SRC_TO_G_ANGLE }

	public enum Target { TARGET_FROM_ANGLE }

	private ArrayList<String> srcIds = new ArrayList<String>();
	private ArrayList<Float> srcScales = new ArrayList<Float>();
	private ArrayList<String> targetIds = new ArrayList<String>();
	private ArrayList<Float> targetScales = new ArrayList<Float>();

	public void setup(float length, float regist, float mass) {
		// the stand-in computes no pendulum, so length, resistance and mass are not used
	}

	public void addSrcParam(Src type, String id, float scale, float weight) {
		srcIds.add(id);
		srcScales.add(scale * weight);
	}

	public void addTargetParam(Target type, String id, float scale, float weight) {
		targetIds.add(id);
		targetScales.add(scale * weight);
	}

	public void update(ALive2DModel model, long time) {
		float in = 0;
		for (int i = 0; i < srcIds.size(); i++) {
			in += model.getParamFloat(srcIds.get(i)) * srcScales.get(i);
		}
		for (int i = 0; i < targetIds.size(); i++) {
			model.setParamFloat(targetIds.get(i), in * targetScales.get(i));
		}
	}
}
