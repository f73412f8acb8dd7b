/*
 * Preloads two short asset sounds into a SoundPool at construction and plays them at full volume
 * on demand. release frees the pool, so play must not be called after it.
 */
package jp.evvetix.shizuku.util;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.SoundPool;

import java.io.IOException;

/**
 * 記事選択・選択肢選択の効果音
 */
public class SoundEffectsManager {
	private SoundPool soundPool;
	private int seArticle;
	private int seChoices;

	public SoundEffectsManager(Context context) {
		// At most two sounds play at once, on the music stream; a quality of 0 is the default.
		soundPool = new SoundPool(2, AudioManager.STREAM_MUSIC, 0);
		try {
			seArticle = load(context, "se/article.mp3");
			seChoices = load(context, "se/choices.mp3");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private int load(Context context, String asset) throws IOException {
		AssetFileDescriptor afd = context.getAssets().openFd(asset);
		int id = soundPool.load(afd, 1);
		afd.close();
		return id;
	}

	public void articleSelected() {
		// Left and right volume 1.0, priority 0, loop 0 so it plays once, rate 1.0 for normal
		// speed.
		soundPool.play(seArticle, 1.0f, 1.0f, 0, 0, 1.0f);
	}

	public void choicesSelected() {
		soundPool.play(seChoices, 1.0f, 1.0f, 0, 0, 1.0f);
	}

	public void release() {
		soundPool.release();
	}
}
