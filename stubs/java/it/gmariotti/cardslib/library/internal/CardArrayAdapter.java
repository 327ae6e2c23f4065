// Stand-in for cardslib, which is not served here as a jar; the class comment says what it does.
package it.gmariotti.cardslib.library.internal;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Stand-in for cardslib's CardArrayAdapter: one row per card (its inner layout, or its title when
 * it has none), with the card's background and click listener (a long press goes to the list's
 * OnItemLongClickListener); the filter keeps the cards whose title contains the text, ignoring case.
 */
public class CardArrayAdapter extends BaseAdapter implements Filterable {

	private final Context mContext;
	private final List<Card> mAllCards;
	private List<Card> mCards;
	private Filter mFilter;

	public CardArrayAdapter(Context context, List<Card> cards) {
		mContext = context;
		mAllCards = new ArrayList<Card>(cards);
		mCards = mAllCards;
	}

	@Override
	public int getCount() {
		return mCards.size();
	}

	@Override
	public Card getItem(int position) {
		return mCards.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final Card card = getItem(position);
		FrameLayout frame = new FrameLayout(mContext);
		View inner;
		if (card.mInnerLayout != 0) {
			inner = LayoutInflater.from(mContext).inflate(card.mInnerLayout, frame, false);
		} else {
			TextView title = new TextView(mContext);
			title.setText(card.getTitle());
			inner = title;
		}
		frame.addView(inner);
		card.setupInnerViewElements(frame, inner);
		if (card.mBackgroundResourceId != 0) {
			frame.setBackgroundResource(card.mBackgroundResourceId);
		}
		if (card.mOnClickListener != null) {
			frame.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					card.mOnClickListener.onClick(card, v);
				}
			});
		}
		if (parent instanceof AdapterView) {
			// The row takes its own taps, so a long press is handed on to the list's listener.
			final AdapterView<?> list = (AdapterView<?>) parent;
			frame.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					AdapterView.OnItemLongClickListener listener = list.getOnItemLongClickListener();
					return listener != null && listener.onItemLongClick(list, v, position, getItemId(position));
				}
			});
		}
		return frame;
	}

	@Override
	public Filter getFilter() {
		if (mFilter == null) {
			mFilter = new Filter() {
				@Override
				protected FilterResults performFiltering(CharSequence constraint) {
					String text = constraint == null ? "" : constraint.toString().toLowerCase(Locale.ROOT);
					List<Card> found = new ArrayList<Card>();
					for (Card card : mAllCards) {
						String title = card.getTitle();
						if (text.isEmpty() || (title != null && title.toLowerCase(Locale.ROOT).contains(text))) {
							found.add(card);
						}
					}
					FilterResults results = new FilterResults();
					results.values = found;
					results.count = found.size();
					return results;
				}

				@Override
				@SuppressWarnings("unchecked")
				protected void publishResults(CharSequence constraint, FilterResults results) {
					mCards = (List<Card>) results.values;
					notifyDataSetChanged();
				}
			};
		}
		return mFilter;
	}
}
