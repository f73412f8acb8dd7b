/*
 * A run rather than a check. It starts the content server, launches MainActivity on a fresh data
 * folder, prints each list row as date, title and genre separated by tabs, and renders the window
 * to a PNG. NATIVE graphics mode makes the screenshot show real drawing.
 */
package jp.evvetix.shizuku;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import jp.evvetix.shizuku.article.ArticleView;
import jp.evvetix.shizuku.view.MainActivity;

/** The start (README): launches the app against the content server, prints the list and saves target/start.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	@Test
	public void start() throws Exception {
		Host.startServer();
		try {
			MainActivity a = Host.launch();
			ListView list = (ListView) a.findViewById(R.id.list);
			for (int i = 0; i < list.getCount(); i++) {
				ArticleView row = (ArticleView) list.getItemAtPosition(i);
				System.out.println(row.getDATE() + "\t" + row.getTITLE() + "\t" + row.getGENRE());
			}
			View root = a.getWindow().getDecorView();
			// Sized to the laid-out decor view; drawing the view into a Canvas over this bitmap
			// captures the whole window.
			Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(shot));
			try (FileOutputStream out = new FileOutputStream("target/start.png")) {
				shot.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("screenshot: target/start.png");
		} finally {
			Host.stopServer();
		}
	}
}
