/*
 * Asset paths and the logical coordinate size shared by the Live2D view, renderer and model.
 */
package jp.evvetix.shizuku.live2d;

/**
 * Live2D部分で共有する定数
 */
public interface LAppDefine {
	// assetsのモデルとテクスチャ
	String MODEL_PATH = "live2d/model.txt";
	String TEXTURE_PATH = "live2d/texture.png";

	// 論理座標の幅と高さ (LAppAnimationのタッチ座標 0..1280)
	float LOGICAL_SIZE = 1280;
}
