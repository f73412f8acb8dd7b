/*
 * Adapts a list of ArticleView objects to list rows. Each row is reused or inflated from the given
 * layout, then filled with the article's title, date, genre and its two month images. Back-log
 * articles show only their title, with date and genre blanked.
 */
package jp.evvetix.shizuku.article;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import jp.evvetix.shizuku.R;

public class ArticleListAdapter extends ArrayAdapter<ArticleView>{
	private LayoutInflater _inflater;
	private List<ArticleView> _articles;
	private Context _context;
	private int _textViewResourceId;

	public ArticleListAdapter(Context context, int textViewResourceId, 
			List<ArticleView> articles) {
		super(context, textViewResourceId, articles);
		_context = context;
		_textViewResourceId = textViewResourceId;
		// getView reads rows straight from this list reference, so it must be the same list given
		// to super.
		_articles = articles;
		_inflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
	}

	@Override
	public View getView(int pos, View view, ViewGroup parent) {
		if (view == null) {
			// A null parent is passed, so a new row is inflated without parent layout params.
			view = _inflater.inflate(_textViewResourceId, null);
		}
		ArticleView article = this._articles.get(pos);
		
		if(!article.isBackLog())
		{
			TextView title =  (TextView) view.findViewById(R.id.title);
			title.setText(article.getTITLE());
			TextView date =  (TextView) view.findViewById(R.id.date);
			date.setText(article.getDATE());
			TextView genre =  (TextView) view.findViewById(R.id.genre);
			genre.setText(article.getGENRE());
		}
		else{
			TextView title =  (TextView) view.findViewById(R.id.title);
			title.setText(article.getTITLE());
			TextView date =  (TextView) view.findViewById(R.id.date);
			date.setText("");
			TextView genre =  (TextView) view.findViewById(R.id.genre);
			genre.setText("");
		}
		ImageView imgOver = (ImageView) view.findViewById(R.id.imageView2);	// 月画像のセット 重ねる方
		imgOver.setImageBitmap(article.getMonthImage());
		
		ImageView imgBall = (ImageView) view.findViewById(R.id.imageView1);	// 月画像 ○の方
		imgBall.setImageBitmap(article.getDotImage());
		
		return view;
	}
}
