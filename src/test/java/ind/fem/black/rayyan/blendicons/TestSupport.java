package ind.fem.black.rayyan.blendicons;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import ind.fem.black.rayyan.blendicons.device.StandInDevice;
import ind.fem.black.rayyan.blendicons.icon.IconInfo;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Shared steps of the tests: the stand-in device, AsyncTasks run in order on the calling thread,
 * the app's statics as at its start, and finding views in dialogs.
 */
public final class TestSupport {
    private TestSupport() {
    }

    public static void startDevice() {
        StandInDevice.install(RuntimeEnvironment.getApplication());
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        BlendActivity.iconPackID = -1;
        BlendActivity.defaultIconPack = 0;
        BlendActivity.mode = 1;
        BlendActivity.blendIconPackName = null;
        IconInfo.drawableName2drawableNameInFileMap.clear();
        IconInfo.count = 1L;
        try {
            // The helper outlives Robolectric's per-test application; each test gets a new database.
            java.lang.reflect.Field instance = MySQLiteHelper.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static Dialog latestDialog() {
        idle();
        return ShadowDialog.getLatestDialog();
    }

    public static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Taps row position of the first list in the dialog.
     */
    public static void clickItem(Dialog dialog, int position) {
        ListView list = find(dialog.getWindow().getDecorView(), ListView.class);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }
}
