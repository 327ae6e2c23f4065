// Stand-in for the Android support library, which is not served here as a jar; the class comment says what it does.
package android.support.v4.content;

import android.content.Context;
import android.os.Process;

/** Stand-in for the support library's PermissionChecker: asks the framework whether this process holds the permission. */
public final class PermissionChecker {

	private PermissionChecker() {
	}

	public static int checkSelfPermission(Context context, String permission) {
		return context.checkPermission(permission, Process.myPid(), Process.myUid());
	}
}
