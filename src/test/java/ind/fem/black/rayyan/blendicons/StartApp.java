/*
 * Runs the app once under Robolectric and prints its first screen. StandInDevice.install registers
 * the sample packs and apps with the application's package manager before BlendActivity is built.
 * The window's visible text is then dumped as an indented tree.
 */
package ind.fem.black.rayyan.blendicons;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ind.fem.black.rayyan.blendicons.device.StandInDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: installs the stand-in device, launches BlendActivity and prints what its screen
 * shows. Run with: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        StandInDevice.install(RuntimeEnvironment.getApplication());
        // setup() drives create, start, resume and visible, so the decor view holds the laid-out
        // screen.
        Activity activity = Robolectric.buildActivity(BlendActivity.class).setup().get();
        System.out.println("== " + activity.getTitle() + " ==");
        print(activity.getWindow().getDecorView(), "");
    }

    static void print(View view, String indent) {
        // A hidden or gone view ends its branch, so nothing inside it prints.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
