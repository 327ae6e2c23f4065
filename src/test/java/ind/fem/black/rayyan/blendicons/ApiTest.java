/*
 * Robolectric tests for the side of the app that other apps read. IcondyActivity answers a request
 * whose action ends in "_LIST" with a map from saved pack names to zip paths under ICondy. It
 * answers the plain action with a map from components to PNG paths extracted from one zip, and
 * with an empty map for the bad paths tried here. Packs are built through BuildPackTest.builtPack
 * on the device and database that setUp prepares. The last test checks that PackageChangeReceiver
 * adds a newly installed app's icon to each saved zip that can supply one, exactly once.
 */
package ind.fem.black.rayyan.blendicons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import ind.fem.black.rayyan.blendicons.api.IcondyActivity;
import ind.fem.black.rayyan.blendicons.device.StandInDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/** Other apps read the pack zips in ICondy; a new app's icon joins them. */
@RunWith(RobolectricTestRunner.class)
public class ApiTest {
    /**
     * The list request uses this action with "_LIST" appended; the plain action asks for one pack.
     */
    private static final String ACTION = "ind.fem.black.rayyan.blendicons.ACTION_ICONPACK";
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Pack zips are written to and read from this folder on external storage.
     */
    private final File icondy = new File(Environment.getExternalStorageDirectory(), "ICondy");

    @Before
    public void setUp() {
        // The device is started before the static BlendActivity.db, which the building code reads,
        // is pointed at this test's context.
        TestSupport.startDevice();
        BlendActivity.db = MySQLiteHelper.getInstance(context);
        // Creates ICondy so that packZip can write into it even when no pack has been built;
        // mkdirs simply returns false if the folder already exists.
        icondy.mkdirs();
    }

    /** A hand-made pack zip, for the error paths: entries under a folder named after the pack. */
    private File packZip(String pack, String... namesAndTexts) throws Exception {
        // Arguments are taken as name/text pairs: packZip("Blue", "drawable/clock.png", "png")
        // writes one entry, Blue/drawable/clock.png, holding the three bytes of "png". An odd
        // count throws on the missing text.
        File zip = new File(icondy, pack + ".zip");
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
        for (int i = 0; i < namesAndTexts.length; i += 2) {
            out.putNextEntry(new ZipEntry(pack + "/" + namesAndTexts[i]));
            out.write(namesAndTexts[i + 1].getBytes("UTF-8"));
            out.closeEntry();
        }
        out.close();
        return zip;
    }

    /**
     * Starts IcondyActivity with the request and asserts that it finished at once with RESULT_OK.
     * A cancelled answer therefore fails here rather than returning null.
     */
    private Map<?, ?> answer(Intent request, String extra) {
        Activity activity = Robolectric.buildActivity(IcondyActivity.class, request).setup().get();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return (Map<?, ?>) shadowOf(activity).getResultIntent().getSerializableExtra(extra);
    }

    /**
     * Names are kept in zip order, so comparing lists also checks that existing entries keep their
     * order.
     */
    private static List<String> entries(File zip) throws Exception {
        List<String> names = new ArrayList<String>();
        ZipFile file = new ZipFile(zip);
        for (ZipEntry entry : Collections.list(file.entries())) {
            names.add(entry.getName());
        }
        file.close();
        return names;
    }

    @Test
    public void listsSavedPackZipsAndTheIconsOfOne() throws Exception {
        // Only Blue gets a database row; the hand-made Unsaved zip also sits in ICondy but must
        // not appear in the list.
        File blue = BuildPackTest.builtPack("Blue", 1, "Beta Icons", StandInDevice.PACK_BETA, "0");
        packZip("Unsaved", "xml/appfilter.xml", "<resources/>");

        Map<?, ?> packs = answer(new Intent(ACTION + "_LIST"), "iconPackList");
        assertEquals(Collections.singletonMap("Blue", blue.getAbsolutePath()), packs);

        // Asking for one pack extracts it into <external cache>/Blue/drawable and maps each
        // component to its PNG path there.
        Map<?, ?> icons = answer(new Intent(ACTION).putExtra("filePath", blue.getAbsolutePath()), "iconPack");
        String drawable = context.getExternalCacheDir() + "/Blue/drawable/";
        // Beta's own icons, the themed icons of the apps it lacks and its 31 calendar days.
        assertEquals(6 + 31, icons.size());
        assertEquals(drawable + "clock.png", icons.get(StandInDevice.CLOCK));
        // Notes has no icon in beta, so only the existence of its generated file is checked, not
        // its name.
        assertTrue(new File(icons.get(StandInDevice.NOTES).toString()).exists());
        // Calendar days are keyed as component|drawable: CALENDAR + "|calendar_7" maps to
        // calendar_7.png.
        assertEquals(drawable + "calendar_7.png", icons.get(StandInDevice.CALENDAR + "|calendar_7"));
    }

    @Test
    public void pathsOutsideICondyAreNeitherReadNorWritten() throws Exception {
        // An intent with no action gets RESULT_CANCELED instead of an answer.
        Activity noAction = Robolectric.buildActivity(IcondyActivity.class, new Intent(context, IcondyActivity.class)).setup().get();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(noAction).getResultCode());
        File outside = new File(Environment.getExternalStorageDirectory(), "Blue.zip");
        // The zip is built inside ICondy and then moved beside it, so a well-formed pack zip sits
        // in the wrong place.
        packZip("Blue", "drawable/clock.png", "png").renameTo(outside);
        // Three paths are tried: a file outside ICondy, a path that climbs out with "..", and the
        // ICondy folder itself. Each must give an empty map.
        for (String path : new String[] {outside.getAbsolutePath(), icondy + "/../Blue.zip", icondy.getPath()}) {
            assertTrue(answer(new Intent(ACTION).putExtra("filePath", path), "iconPack").isEmpty());
        }
        // This entry's name climbs two levels above the pack folder. After the request, nothing
        // may appear next to the cache directory.
        File evil = packZip("Evil", "../../escape.png", "png");
        assertTrue(answer(new Intent(ACTION).putExtra("filePath", evil.getPath()), "iconPack").isEmpty());
        assertFalse(new File(context.getExternalCacheDir(), "../escape.png").exists());
    }

    @Test
    public void aFreshlyInstalledAppJoinsEachSavedPackZipOnce() throws Exception {
        // Built in this order: alpha has the app's icon, gamma neither has nor themes it, beta themes it.
        BlendActivity.db.addIAP(CommonUI.FULL_VERSION_SKU);
        File[] zips = {BuildPackTest.builtPack("Plain", 1, "Alpha Icons", StandInDevice.PACK_ALPHA, "0"),
                BuildPackTest.builtPack("Gamma", 1, "Gamma Icons", StandInDevice.PACK_GAMMA, "0"),
                BuildPackTest.builtPack("Blue", 1, "Alpha Icons,Beta Icons", StandInDevice.PACK_ALPHA + "," + StandInDevice.PACK_BETA, "1"),
                // An advanced pack stores the index of its pack among all installed packs' sorted names.
                BuildPackTest.builtPack("Single", 2, "Beta Icons", StandInDevice.PACK_BETA, "1")};
        // Entry lists taken before the install; each is later extended by its expected new entry
        // and compared in full.
        List<List<String>> built = new ArrayList<>();
        for (File zip : zips) {
            built.add(entries(zip));
        }
        // Installs a launcher app that none of the saved zips has an entry for yet.
        StandInDevice.installApp(context, "com.android.settings/com.android.settings.Settings", "Settings", 0xFF00FF00,
                Intent.CATEGORY_LAUNCHER);
        Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.android.settings"));

        // Confirms that the manifest routes ACTION_PACKAGE_ADDED to PackageChangeReceiver; the
        // test then calls the receiver directly.
        assertEquals(PackageChangeReceiver.class.getName(),
                context.getPackageManager().queryBroadcastReceivers(added, 0).get(0).activityInfo.name);
        // Delivered twice on purpose: a duplicate entry from the second call would break the exact
        // list comparison below.
        new PackageChangeReceiver().onReceive(context, added);
        new PackageChangeReceiver().onReceive(context, added);
        // Expected new entry per zip, in the order of zips; Gamma gets none because it neither has
        // nor themes the app.
        String[] settings = {"Plain/drawable/settings.png", null, "Blue/drawable/settings.png", "Single/drawable/settings.png"};
        for (int i = 0; i < zips.length; i++) {
            if (settings[i] != null) {
                built.get(i).add(settings[i]);
            }
            assertEquals(built.get(i), entries(zips[i]));
        }
        // Four zips plus the icondy-signed.apk left by building; the receiver must not add any
        // file to ICondy.
        assertEquals(zips.length + 1, icondy.list().length);
    }
}
