// Stand-in for the Android support library, which is not served here as a jar; the class comment says what it does.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Stand-in for the support library's SearchView: the framework SearchView, whose listener types
 * (OnQueryTextListener, OnCloseListener) are reached through this class by inheritance.
 */
public class SearchView extends android.widget.SearchView {

	public SearchView(Context context) {
		super(context);
	}

	public SearchView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
