package ind.fem.black.rayyan.blendicons.card;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ind.fem.black.rayyan.blendicons.R;

import it.gmariotti.cardslib.library.internal.Card;

/**
 * A card with a title and a count.
 */
public class ColorCard extends Card {

	protected String mTitle;
	protected int count;

	public ColorCard(Context context) {
		super(context, R.layout.carddemo_color_inner_base);
	}

	@Override
	public void setupInnerViewElements(ViewGroup parent, View view) {
		TextView title = (TextView) view.findViewById(R.id.carddemo_mayknow_main_inner_title);
		if (title != null) title.setText(mTitle);
	}

	@Override
	public String getTitle() {
		return mTitle;
	}

	@Override
	public void setTitle(String title) {
		mTitle = title;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}
}
