/*
 * Stands in for the programs of a real device: installs into Robolectric's package manager the
 * sample icon packs (stubs/iconpacks, built by build.sh into the folder the system property
 * iconpacks.dir names), a few launchable apps with labels and icons, two home apps, and mounts
 * external storage. The start and the tests call install(context) first.
 */
package ind.fem.black.rayyan.blendicons.device;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;

import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;

public final class StandInDevice {
    /** Res appfilter; ADW and GO theme actions and the ADW icon picker. */
    public static final String PACK_ALPHA = "com.example.iconpack.alpha";
    /** Res appfilter with iconback, iconmask, iconupon, scale and a calendar; GO theme action. */
    public static final String PACK_BETA = "com.example.iconpack.beta";
    /** Appfilter in assets; ADW theme action. */
    public static final String PACK_GAMMA = "com.example.iconpack.gamma";

    public static final String CALENDAR = "com.google.android.calendar/com.android.calendar.AllInOneActivity";
    public static final String CLOCK = "com.android.deskclock/com.android.deskclock.DeskClock";
    public static final String CHROME = "com.android.chrome/com.google.android.apps.chrome.Main";
    public static final String CAMERA = "com.android.camera2/com.android.camera.CameraLauncher";
    public static final String WEATHER = "com.example.weather/com.example.weather.WeatherActivity";
    /** Themed by no pack. */
    public static final String NOTES = "com.example.notes/com.example.notes.MainActivity";

    public static final String SUPPORTED_LAUNCHER = "com.powerpoint45.launcher/com.powerpoint45.launcher.MainActivity";
    public static final String OTHER_LAUNCHER = "com.example.launcher/com.example.launcher.HomeActivity";

    private StandInDevice() {
    }

    public static void install(Context context) {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        installPack(context, "alpha", PACK_ALPHA, "Alpha Icons",
                "org.adw.launcher.THEMES", "com.gau.go.launcherex.theme", "org.adw.launcher.icons.ACTION_PICK_ICON");
        installPack(context, "beta", PACK_BETA, "Beta Icons", "com.gau.go.launcherex.theme");
        installPack(context, "gamma", PACK_GAMMA, "Gamma Icons", "org.adw.launcher.THEMES");

        installApp(context, CALENDAR, "Calendar", 0xFF1E88E5, Intent.CATEGORY_LAUNCHER, Intent.CATEGORY_APP_CALENDAR);
        installApp(context, CLOCK, "Clock", 0xFF43A047, Intent.CATEGORY_LAUNCHER);
        installApp(context, CHROME, "Chrome", 0xFFE53935, Intent.CATEGORY_LAUNCHER);
        installApp(context, CAMERA, "Camera", 0xFF8E24AA, Intent.CATEGORY_LAUNCHER);
        installApp(context, WEATHER, "Weather Now", 0xFFFDD835, Intent.CATEGORY_LAUNCHER);
        installApp(context, NOTES, "Sample Notes", 0xFF6D4C41, Intent.CATEGORY_LAUNCHER);

        // The system's default icon for this app, which declares none.
        Bitmap own = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
        own.eraseColor(0xFF9E9E9E);
        shadowOf(context.getPackageManager()).setApplicationIcon(context.getPackageName(), new BitmapDrawable(context.getResources(), own));

        installApp(context, SUPPORTED_LAUNCHER, "Supported Launcher", 0xFF00ACC1, Intent.CATEGORY_HOME, Intent.CATEGORY_DEFAULT);
        installApp(context, OTHER_LAUNCHER, "Other Launcher", 0xFF546E7A, Intent.CATEGORY_HOME, Intent.CATEGORY_DEFAULT);
    }

    /**
     * Installs an app whose one activity (flattened component) answers ACTION_MAIN with the given
     * categories; the app icon is a 48x48 bitmap of one colour.
     */
    public static void installApp(Context context, String component, String label, int color, String... categories) {
        ComponentName cn = ComponentName.unflattenFromString(component);
        ShadowPackageManager spm = shadowOf(context.getPackageManager());
        spm.installPackage(packageInfo(cn.getPackageName(), label));
        spm.addActivityIfNotPresent(cn);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        for (String category : categories) {
            filter.addCategory(category);
        }
        spm.addIntentFilterForActivity(cn, filter);
        Bitmap icon = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
        icon.eraseColor(color);
        spm.setApplicationIcon(cn.getPackageName(), new BitmapDrawable(context.getResources(), icon));
    }

    /**
     * Installs the pack APK <iconpacks.dir>/<name>.apk with an activity answering the actions, and
     * makes its resources readable through getResourcesForApplication.
     */
    private static void installPack(Context context, String name, String pkg, String label, String... actions) {
        File apk = new File(System.getProperty("iconpacks.dir", "target/iconpacks"), name + ".apk");
        if (!apk.isFile()) {
            throw new IllegalStateException(apk + " is missing: stubs/iconpacks/build.sh builds it");
        }
        PackageInfo pi = packageInfo(pkg, label);
        pi.applicationInfo.sourceDir = apk.getAbsolutePath();
        pi.applicationInfo.publicSourceDir = apk.getAbsolutePath();
        ShadowPackageManager spm = shadowOf(context.getPackageManager());
        spm.installPackage(pi);
        ComponentName cn = new ComponentName(pkg, pkg + ".ThemeActivity");
        spm.addActivityIfNotPresent(cn);
        for (String action : actions) {
            IntentFilter filter = new IntentFilter(action);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            spm.addIntentFilterForActivity(cn, filter);
        }
        try {
            ShadowPackageManager.resources.put(pkg, context.createPackageContext(pkg, 0).getResources());
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static PackageInfo packageInfo(String pkg, String label) {
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = pkg;
        pi.applicationInfo.nonLocalizedLabel = label;
        return pi;
    }
}
