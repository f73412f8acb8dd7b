/*
 * Plain stand-in for the Live2D SDK (not the real library), written from the app's calls.
 */
package jp.live2d.android;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import javax.microedition.khronos.opengles.GL10;

import jp.live2d.ALive2DModel;
import jp.live2d.util.UtFile;

/**
 * The model file is text: '#' comment lines and "PARAM_ID=value" lines giving each parameter's start value.
 * Nothing is drawn: draw only binds the textures.
 */
public class Live2DModelAndroid extends ALive2DModel {
	private GL10 gl;
	private HashMap<Integer, Integer> textures = new HashMap<Integer, Integer>();

	public static Live2DModelAndroid loadModel(InputStream in) throws Exception {
		Live2DModelAndroid model = new Live2DModelAndroid();
		for (String line : new String(UtFile.load(in), StandardCharsets.UTF_8).split("\n")) {
			line = line.trim();
			if (line.length() == 0 || line.startsWith("#")) continue;
			int eq = line.indexOf('=');
			model.setParamFloat(line.substring(0, eq).trim(), Float.parseFloat(line.substring(eq + 1).trim()));
		}
		return model;
	}

	public void setTexture(int no, int texture) {
		textures.put(no, texture);
	}

	public void setGL(GL10 gl) {
		this.gl = gl;
	}

	public void update() {
		// the real model moves its meshes here; the stand-in has none
	}

	public void draw() {
		for (int texture : textures.values()) {
			gl.glBindTexture(GL10.GL_TEXTURE_2D, texture);
		}
	}
}
