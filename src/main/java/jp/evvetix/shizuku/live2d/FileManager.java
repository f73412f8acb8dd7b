/*
 * Loads assets as streams and turns decoded bitmaps into OpenGL ES 1.x textures. loadTexture opens
 * and decodes an asset, then hands the bitmap to createTexture, which the renderer also calls
 * directly for its background. Texture calls must run on the thread that owns the GL context.
 */
package jp.evvetix.shizuku.live2d;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * assetsからモーション・モデル・テクスチャを読む
 */
public class FileManager {
	private Context context;

	public FileManager(Context context) {
		this.context = context;
	}

	public InputStream open_resource(String path) throws IOException {
		return context.getAssets().open(path);
	}

	/**
	 * assetの画像をテクスチャにする
	 */
	public int loadTexture(GL10 gl, String path) throws IOException {
		InputStream in = open_resource(path);
		Bitmap bmp = BitmapFactory.decodeStream(in);
		in.close();
		return createTexture(gl, bmp);
	}

	/**
	 * BitmapをGLのテクスチャにする (GLUtilsは使わずGL10だけで)
	 */
	public static int createTexture(GL10 gl, Bitmap bmp) {
		int[] ids = new int[1];
		// Allocates one texture name and binds it, so the parameter and upload calls below act on
		// it; it is still bound when the method returns.
		gl.glGenTextures(1, ids, 0);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, ids[0]);
		// Linear filtering without mipmaps: only level 0 is uploaded, so a mipmapping min filter,
		// the GL default, would leave the texture incomplete.
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);

		// ARGB_8888のBitmapはメモリ上RGBAの順に並ぶ
		ByteBuffer buf = ByteBuffer.allocateDirect(bmp.getRowBytes() * bmp.getHeight());
		bmp.copyPixelsToBuffer(buf);
		// copyPixelsToBuffer leaves the position at the end; rewinding makes the upload read from
		// the first pixel.
		buf.position(0);
		gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGBA, bmp.getWidth(), bmp.getHeight(), 0,
				GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, buf);
		return ids[0];
	}
}
