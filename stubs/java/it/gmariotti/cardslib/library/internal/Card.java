// Stand-in for cardslib, which is not served here as a jar; the class comment says what it does.
package it.gmariotti.cardslib.library.internal;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for cardslib's Card: a titled list entry with an optional inner layout, a background
 * and a click listener; CardArrayAdapter draws it.
 */
public class Card {

	public interface OnCardClickListener {
		void onClick(Card card, View view);
	}

	protected Context mContext;
	protected int mInnerLayout;
	protected String mTitle;
	protected String mId;
	protected int mBackgroundResourceId;
	protected OnCardClickListener mOnClickListener;

	public Card(Context context) {
		this(context, 0);
	}

	public Card(Context context, int innerLayout) {
		mContext = context;
		mInnerLayout = innerLayout;
	}

	public String getTitle() {
		return mTitle;
	}

	public void setTitle(String title) {
		mTitle = title;
	}

	public void setId(String id) {
		mId = id;
	}

	public void setBackgroundResourceId(int resId) {
		mBackgroundResourceId = resId;
	}

	public void setOnClickListener(OnCardClickListener listener) {
		mOnClickListener = listener;
	}

	/** Called with the frame that holds the inner view and the inner view itself. */
	public void setupInnerViewElements(ViewGroup parent, View view) {
	}
}
