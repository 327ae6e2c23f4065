// Stand-in for the Android support library, which is not served here as a jar; the class comment says what it does.
package android.support.v4.view;

import android.view.MenuItem;
import android.view.View;

/** Stand-in for the support library's MenuItemCompat: hands on to the framework MenuItem. */
public final class MenuItemCompat {

	public static final int SHOW_AS_ACTION_ALWAYS = MenuItem.SHOW_AS_ACTION_ALWAYS;

	private MenuItemCompat() {
	}

	public static View getActionView(MenuItem item) {
		return item.getActionView();
	}
}
