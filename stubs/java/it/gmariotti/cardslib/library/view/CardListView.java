// Stand-in for cardslib, which is not served here as a jar; the class comment says what it does.
package it.gmariotti.cardslib.library.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Filterable;
import android.widget.ListAdapter;
import android.widget.ListView;

/** Stand-in for cardslib's CardListView: a ListView whose clearTextFilter also shows every card again. */
public class CardListView extends ListView {

	public CardListView(Context context) {
		super(context);
	}

	public CardListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void clearTextFilter() {
		super.clearTextFilter();
		ListAdapter adapter = getAdapter();
		if (adapter instanceof Filterable) {
			((Filterable) adapter).getFilter().filter("");
		}
	}
}
