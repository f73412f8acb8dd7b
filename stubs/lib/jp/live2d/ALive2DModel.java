/*
 * Plain stand-in for the Live2D SDK (not the real library), written from the app's calls.
 */
package jp.live2d;

import java.util.HashMap;

/**
 * Parameters and part opacities by id; an id never set reads 0.
 */
public abstract class ALive2DModel {
	private HashMap<String, Float> params = new HashMap<String, Float>();
	private HashMap<String, Float> savedParams = new HashMap<String, Float>();
	private HashMap<String, Float> partsOpacity = new HashMap<String, Float>();

	public void setParamFloat(String id, float value) {
		params.put(id, value);
	}

	public void addToParamFloat(String id, float value, float weight) {
		params.put(id, getParamFloat(id) + value * weight);
	}

	public float getParamFloat(String id) {
		Float v = params.get(id);
		return v == null ? 0 : v;
	}

	public void setPartsOpacity(String id, float opacity) {
		partsOpacity.put(id, opacity);
	}

	public float getPartsOpacity(String id) {
		Float v = partsOpacity.get(id);
		return v == null ? 0 : v;
	}

	/** restores the values kept by the last saveParam */
	public void loadParam() {
		params.putAll(savedParams);
	}

	/** keeps a copy of the current values */
	public void saveParam() {
		savedParams = new HashMap<String, Float>(params);
	}
}
