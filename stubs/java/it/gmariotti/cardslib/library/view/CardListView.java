// Stand-in for cardslib, which is not served here as a jar; the class comment says what it does.
package it.gmariotti.cardslib.library.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/** Stand-in for cardslib's CardListView: a plain ListView holding the cards. */
public class CardListView extends ListView {

	public CardListView(Context context) {
		super(context);
	}

	public CardListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
