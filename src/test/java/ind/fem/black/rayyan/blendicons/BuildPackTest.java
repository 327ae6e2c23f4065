/*
 * Robolectric tests that drive the customize screen and the icon pickers to build an icon pack.
 * Saving writes ICondy/<name>.zip and icondy-signed.apk, then starts the package installer on the
 * APK. The static helpers savedPack, open and save, chained by builtPack and also used from
 * ApiTest, must run in that order. savedPack stores the row and leaves its id in
 * BlendActivity.iconPackID before any screen starts, open walks from customize to the picker, and
 * save presses Save. signedApk checks the output that every successful build shares. iconPixel and
 * packPixel compare the centre pixel of a built icon with the drawable in the source pack.
 */
package ind.fem.black.rayyan.blendicons;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import ind.fem.black.rayyan.blendicons.apksign.PasswordObfuscator;
import ind.fem.black.rayyan.blendicons.device.StandInDevice;

import it.gmariotti.cardslib.library.internal.Card;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/** A pack is built from the icon pickers into a signed APK. */
@RunWith(RobolectricTestRunner.class)
public class BuildPackTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final File icondy = new File(Environment.getExternalStorageDirectory(), "ICondy");

    @Before
    public void setUp() {
        TestSupport.startDevice();
        BlendActivity.db = MySQLiteHelper.getInstance(context);
    }

    /** Stores and opens a pack row as the main and customize screens leave it. */
    public static void savedPack(String name, int type, String labels, String packages, String defaultPack) {
        // Sets the static database itself, so callers from another test class get a working row
        // without this class's setUp.
        BlendActivity.db = MySQLiteHelper.getInstance(RuntimeEnvironment.getApplication());
        BlendIconEntity entity = new BlendIconEntity();
        entity.setNewIconPackName(name);
        entity.setIconType(type);
        // addBlendIcon returns the new row's id. It is kept in BlendActivity.iconPackID and on the
        // entity so that updateBlendIcon rewrites that same row with the pack choices.
        BlendActivity.iconPackID = BlendActivity.db.addBlendIcon(entity);
        entity.setId(BlendActivity.iconPackID);
        // Labels and package names are comma-separated lists in matching order, e.g. "Alpha
        // Icons,Beta Icons" with PACK_ALPHA + "," + PACK_BETA.
        entity.setSelectedIconPacks(labels);
        entity.setSelectedIconPackPackageName(packages);
        entity.setSelectedDefaultIconPack(defaultPack);
        BlendActivity.db.updateBlendIcon(entity);
    }

    /** Saves the pack row and builds it from its picker with every app on its default; returns ICondy/<name>.zip. */
    public static File builtPack(String name, int type, String labels, String packages, String defaultPack) {
        savedPack(name, type, labels, packages, defaultPack);
        // Type 1 goes through the basic customize screen and picker; any other type goes through
        // the advanced ones.
        save(type == 1 ? open(CustomizeActivity.class, ManualIconPickerActivity.class)
                : open(CustomizeActivityAdvanced.class, ManualIconPickerActivityAdvanced.class));
        // Only the expected path is formed here; callers assert on whether the file exists and on
        // its contents.
        return new File(Environment.getExternalStorageDirectory(), "ICondy/" + name + ".zip");
    }

    /** Opens the pack's customize screen and from it, with storage allowed, its icon picker. */
    static <T extends Activity> T open(Class<? extends Activity> from, Class<T> picker) {
        // Granted before any screen starts, so the picker opens with storage access already
        // allowed.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity customize = Robolectric.buildActivity(from).setup().get();
        // Clicking select_icontype is what starts the picker; the started intent is reused so the
        // picker receives the same extras.
        customize.findViewById(R.id.select_icontype).performClick();
        Intent next = shadowOf(customize).getNextStartedActivity();
        assertEquals(picker.getName(), next.getComponent().getClassName());
        T activity = Robolectric.buildActivity(picker, next).setup().get();
        // Idles before returning, so that the picker's queued work has run by the time callers
        // read its list.
        TestSupport.idle();
        return activity;
    }

    /**
     * Scans the list for the card whose title equals the label, clicks that row's view and returns
     * the dialog it opened. If no title matches, the test fails with the label as its message.
     */
    private static MaterialDialog tapCard(Activity picker, String label) {
        ListView list = picker.findViewById(R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (label.equals(((Card) list.getAdapter().getItem(i)).getTitle())) {
                list.getAdapter().getView(i, null, list).performClick();
                return (MaterialDialog) TestSupport.latestDialog();
            }
        }
        throw new AssertionError(label);
    }

    private static String title(Dialog dialog) {
        // The TextView that TestSupport.find returns from the dialog's window is read as the
        // title.
        return TestSupport.find(dialog.getWindow().getDecorView(), TextView.class).getText().toString();
    }

    static void save(Activity picker) {
        // Idles after pressing Save so that the build has finished before the caller asserts on
        // ICondy or the installer intent.
        shadowOf(picker).clickMenuItem(R.id.action_save);
        TestSupport.idle();
    }

    /**
     * Checks the clean-up, the pack zip, the installer intent and the signed APK holding the
     * template and a PNG for each appfilter item, and returns the APK.
     */
    private JarFile signedApk(Activity picker, String pack) throws Exception {
        File signed = new File(icondy, "icondy-signed.apk");
        // After a build, ICondy holds exactly the pack zip and icondy-signed.apk, so any leftover
        // working file fails this check.
        assertEquals(new TreeSet<>(Arrays.asList(pack + ".zip", "icondy-signed.apk")), new TreeSet<>(Arrays.asList(icondy.list())));
        ZipFile zip = new ZipFile(new File(icondy, pack + ".zip"));
        // Zip entries sit under a folder named after the pack, e.g. Mine/xml/appfilter.xml.
        for (String name : new String[] {"xml/appfilter.xml", "xml/drawable.xml", "drawable/iconback0.png"}) {
            assertNotNull(name, zip.getEntry(pack + "/" + name));
        }
        zip.close();
        Intent install = shadowOf(picker).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(Uri.fromFile(signed), install.getData());

        // Opened with verification on. Every entry of the icondy.apk template asset must also
        // appear in the signed APK.
        JarFile apk = new JarFile(signed, true);
        ZipInputStream template = new ZipInputStream(context.getAssets().open("icondy.apk"));
        for (ZipEntry e; (e = template.getNextEntry()) != null; ) {
            assertNotNull(e.getName(), apk.getEntry(e.getName()));
        }
        for (JarEntry entry : Collections.list(apk.entries())) {
            if (!entry.getName().startsWith("META-INF/")) {
                // A JarEntry's signers are known only after its bytes have been read to the end,
                // so each entry is read in full before getCodeSigners.
                apk.getInputStream(entry).readAllBytes();
                assertNotNull(entry.getName(), entry.getCodeSigners());
            }
        }
        Set<String> components = new HashSet<>();
        // Each item's component must be unique, and its drawable must have a PNG in
        // res/drawable-nodpi; a PNG named null.png must not exist.
        Matcher item = Pattern.compile("<item component=\"([^\"]+)\" drawable=\"([^\"]+)\"").matcher(text(apk, "assets/appfilter.xml"));
        while (item.find()) {
            assertTrue(item.group(1), components.add(item.group(1)));
            assertNotNull(item.group(2), apk.getEntry("res/drawable-nodpi/" + item.group(2) + ".png"));
        }
        assertNull(apk.getEntry("res/drawable-nodpi/null.png"));
        return apk;
    }

    /** The APK's entries outside META-INF with their contents. */
    private static Map<String, String> contents(JarFile apk) throws Exception {
        // A TreeMap sorts by name, so two builds compare equal regardless of entry order.
        // ISO-8859-1 maps every byte to one char, so binary PNG contents compare exactly.
        Map<String, String> contents = new TreeMap<>();
        for (JarEntry entry : Collections.list(apk.entries())) {
            if (!entry.getName().startsWith("META-INF/")) {
                contents.put(entry.getName(), new String(apk.getInputStream(entry).readAllBytes(), "ISO-8859-1"));
            }
        }
        return contents;
    }

    private static String text(JarFile apk, String name) throws Exception {
        return new String(apk.getInputStream(apk.getEntry(name)).readAllBytes(), "UTF-8");
    }

    /** The centre pixel of the PNG that the APK's appfilter names for the component. */
    private static int iconPixel(JarFile apk, String component) throws Exception {
        // Part 2 samples the centre: a 48 by 48 icon is read at (24, 24).
        return iconPixel(apk, component, 2);
    }

    private static int iconPixel(JarFile apk, String component, int part) throws Exception {
        // The component is quoted so that its dots and slash match literally inside
        // ComponentInfo{...}. The drawable named by the first match is decoded from
        // res/drawable-nodpi.
        Matcher m = Pattern.compile("component=\"ComponentInfo\\{" + Pattern.quote(component) + "\\}\" drawable=\"([^\"]+)\"")
                .matcher(text(apk, "assets/appfilter.xml"));
        assertTrue(component, m.find());
        InputStream png = apk.getInputStream(apk.getEntry("res/drawable-nodpi/" + m.group(1) + ".png"));
        Bitmap bitmap = BitmapFactory.decodeStream(png);
        // With part 16 the same 48 by 48 icon would be read at (3, 3), near the top-left corner.
        return bitmap.getPixel(bitmap.getWidth() / part, bitmap.getHeight() / part);
    }

    private int packPixel(String pack, String drawable) throws Exception {
        // Reads the drawable straight from the installed source pack, giving the reference pixel
        // that a copied icon must match.
        Resources res = context.getPackageManager().getResourcesForApplication(pack);
        Bitmap bitmap = CommonUI.drawableToBitmap(res.getDrawable(res.getIdentifier(drawable, "drawable", pack), null));
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    @Test
    public void blendedPackIsBuiltSignedAndOpenedUntilTheFreeLimit() throws Exception {
        // Seeds the stored value that the picker keeps across builds. With this seed two builds
        // succeed, the value then ends in "6", and the third Save is refused.
        context.getSharedPreferences("icondy", Context.MODE_PRIVATE).edit()
                .putString("rayyan", ManualIconPickerActivity.femina + 4).commit();
        savedPack("Mine", 1, "Alpha Icons,Beta Icons", StandInDevice.PACK_ALPHA + "," + StandInDevice.PACK_BETA, "1");
        ManualIconPickerActivity picker = open(CustomizeActivity.class, ManualIconPickerActivity.class);
        // Item 1 on Chrome gives alpha's chrome and item 0 on Camera leaves Camera out of the
        // appfilter, as the assertions below check.
        TestSupport.clickItem(tapCard(picker, "Chrome"), 1);
        TestSupport.clickItem(tapCard(picker, "Camera"), 0);
        save(picker);

        JarFile apk = signedApk(picker, "Mine");
        String appfilter = text(apk, "assets/appfilter.xml");
        String drawables = text(apk, "assets/drawable.xml");
        // Copied icons keep the source pixels: chrome from alpha, and clock and weather from beta.
        assertEquals(packPixel(StandInDevice.PACK_ALPHA, "chrome"), iconPixel(apk, StandInDevice.CHROME));
        assertEquals(packPixel(StandInDevice.PACK_BETA, "clock"), iconPixel(apk, StandInDevice.CLOCK));
        assertEquals(packPixel(StandInDevice.PACK_BETA, "weather"), iconPixel(apk, StandInDevice.WEATHER));
        // The calendar takes beta's day icons through its prefix.
        assertTrue(appfilter.contains("<calendar component=\"ComponentInfo{" + StandInDevice.CALENDAR + "}\" prefix=\"calendar_\"/>"));
        // Notes, which no pack has, is its own icon drawn smaller in beta's frame.
        assertEquals(0xFF6D4C41, iconPixel(apk, StandInDevice.NOTES));
        // One sixteenth in from the corner the pixel differs from the centre colour, which shows
        // the notes icon does not fill the frame.
        assertNotEquals(0xFF6D4C41, iconPixel(apk, StandInDevice.NOTES, 16));
        assertFalse(appfilter.contains(StandInDevice.CAMERA));
        // Beta's theme parts are carried over as iconback0, iconmask and iconupon, each with its
        // PNG checked below.
        assertTrue(appfilter.contains("<iconback img0=\"iconback0\"/>") && appfilter.contains("img1=\"iconmask\"")
                && appfilter.contains("img1=\"iconupon\""));
        for (String name : new String[] {"iconback0", "iconmask", "iconupon", "calendar_1", "calendar_31"}) {
            assertNotNull(name, apk.getEntry("res/drawable-nodpi/" + name + ".png"));
        }
        assertTrue(drawables.contains("drawable=\"calendar_31\"") && drawables.contains("drawable=\"chrome\""));
        // A second Save on the same screen builds the same APK.
        Map<String, String> first = contents(apk);
        save(picker);
        assertEquals(first, contents(signedApk(picker, "Mine")));
        // After the two builds the stored value ends in "6".
        assertTrue(context.getSharedPreferences("icondy", Context.MODE_PRIVATE).getString("rayyan", "").endsWith("6"));

        // A third Save shows the pro dialog instead of building, and no installer activity is
        // started.
        save(picker);
        assertEquals(picker.getString(R.string.pro_title), title(TestSupport.latestDialog()));
        assertNull(shadowOf(picker).getNextStartedActivity());
    }

    @Test
    public void advancedPackTakesIconsFromTheGalleryAndAnotherPackInTheFullVersion() throws Exception {
        savedPack("Adv", 2, "Beta Icons", StandInDevice.PACK_BETA, "0");
        ManualIconPickerActivityAdvanced picker = open(CustomizeActivityAdvanced.class, ManualIconPickerActivityAdvanced.class);
        // Without the full version, Save on an advanced pack only shows the pro dialog.
        save(picker);
        assertEquals(picker.getString(R.string.pro_title), title(TestSupport.latestDialog()));
        BlendActivity.db.addIAP(CommonUI.FULL_VERSION_SKU);

        // A solid 0xFF112233 PNG in the cache dir is returned as the gallery's pick.
        Bitmap photo = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        photo.eraseColor(0xFF112233);
        File photoFile = new File(context.getCacheDir(), "photo.png");
        FileOutputStream out = new FileOutputStream(photoFile);
        photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        // The negative button of a card's dialog opens the gallery with ACTION_PICK. Its result is
        // fed back with the photo's file Uri.
        tapCard(picker, "Sample Notes").getActionButton(DialogAction.NEGATIVE).performClick();
        ShadowActivity.IntentForResult gallery = shadowOf(picker).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
        shadowOf(picker).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photoFile)));

        // The positive button lists the packs to pick from; item 0 sends ACTION_PICK_ICON to
        // PACK_ALPHA. The answer returns a 0xFF445566 bitmap in the "icon" extra.
        tapCard(picker, "Chrome").getActionButton(DialogAction.POSITIVE).performClick();
        TestSupport.clickItem(TestSupport.latestDialog(), 0);
        ShadowActivity.IntentForResult pick = shadowOf(picker).getNextStartedActivityForResult();
        assertEquals("org.adw.launcher.icons.ACTION_PICK_ICON", pick.intent.getAction());
        assertEquals(StandInDevice.PACK_ALPHA, pick.intent.getPackage());
        Bitmap chosen = Bitmap.createBitmap(30, 30, Bitmap.Config.ARGB_8888);
        chosen.eraseColor(0xFF445566);
        shadowOf(picker).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra("icon", chosen));
        save(picker);

        JarFile apk = signedApk(picker, "Adv");
        // Picked icons override beta: notes takes the gallery colour and chrome the returned
        // bitmap's colour, while clock still comes from beta.
        assertEquals(0xFF112233, iconPixel(apk, StandInDevice.NOTES));
        assertEquals(0xFF445566, iconPixel(apk, StandInDevice.CHROME));
        assertEquals(packPixel(StandInDevice.PACK_BETA, "clock"), iconPixel(apk, StandInDevice.CLOCK));
        assertNotNull(apk.getEntry("res/drawable-nodpi/iconback0.png"));
        Map<String, String> first = contents(apk);
        save(picker);
        // Rebuilding from the same screen must give identical entries, so both picks are still
        // held and nothing in the output varies between builds.
        assertEquals(first, contents(signedApk(picker, "Adv")));
    }

    @Test
    public void keyStorePasswordsRoundTripThroughTheObfuscator() {
        // Both password kinds must decode back to the original chars. The alias encoding also
        // depends on the keystore path, so the same secret encodes differently for /a and /b.
        PasswordObfuscator obfuscator = PasswordObfuscator.getInstance();
        String encoded = obfuscator.encodeAliasPassword("/a/catnl.jks", "icondy", "secret");
        assertNotEquals("secret", encoded);
        assertNotEquals(encoded, obfuscator.encodeAliasPassword("/b/catnl.jks", "icondy", "secret"));
        assertArrayEquals("secret".toCharArray(), obfuscator.decodeAliasPassword("/a/catnl.jks", "icondy", encoded));
        assertArrayEquals("secret".toCharArray(), obfuscator.decodeKeystorePassword("/a/catnl.jks",
                obfuscator.encodeKeystorePassword("/a/catnl.jks", "secret")));
    }

    @Test
    public void aSavedPackNoLongerInstalledLeavesTheOthersInTheirPlaces() throws Exception {
        // The row lists com.example.gone, which is not installed, ahead of beta, with "1" as its
        // default.
        savedPack("Gone", 1, "Gone Icons,Beta Icons", "com.example.gone," + StandInDevice.PACK_BETA, "1");
        Activity customize = Robolectric.buildActivity(CustomizeActivity.class).setup().get();
        customize.findViewById(R.id.select_defaulticons).performClick();
        Activity defaults = Robolectric.buildActivity(DefaultIconPickerActivity.class, shadowOf(customize).getNextStartedActivity()).setup().get();
        TestSupport.idle();
        // Only the installed beta is offered in the default-pack list.
        assertEquals(1, ((ListView) defaults.findViewById(R.id.list)).getAdapter().getCount());

        ManualIconPickerActivity picker = open(CustomizeActivity.class, ManualIconPickerActivity.class);
        MaterialDialog chrome = tapCard(picker, "Chrome");
        // The Chrome dialog still opens, with three choices, even though one listed pack is
        // missing.
        assertEquals(3, TestSupport.find(chrome.getWindow().getDecorView(), ListView.class).getAdapter().getCount());
        chrome.dismiss();
        save(picker);
        JarFile apk = signedApk(picker, "Gone");
        // The missing pack does not shift the others: clock still comes from beta.
        assertEquals(packPixel(StandInDevice.PACK_BETA, "clock"), iconPixel(apk, StandInDevice.CLOCK));

        StandInDevice.installApp(context, "com.android.settings/com.android.settings.Settings", "Settings", 0xFF00FF00,
                Intent.CATEGORY_LAUNCHER);
        // The receiver still extends Gone.zip with the new app's icon even though one of its packs
        // is gone.
        new PackageChangeReceiver().onReceive(context, new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.android.settings")));
        ZipFile zip = new ZipFile(new File(icondy, "Gone.zip"));
        assertNotNull(zip.getEntry("Gone/drawable/settings.png"));
        zip.close();
    }

    @Test
    public void anAdvancedPackWithoutItsPackIsNotBuilt() {
        // No labels, packages or default are stored for this advanced row.
        savedPack("Empty", 2, null, null, null);
        BlendActivity.db.addIAP(CommonUI.FULL_VERSION_SKU);
        save(open(CustomizeActivityAdvanced.class, ManualIconPickerActivityAdvanced.class));
        // Save only shows the toast asking for a default pack, and no signed APK is written.
        assertEquals(context.getString(R.string.select_defaulticonpack_msg), ShadowToast.getTextOfLatestToast());
        assertFalse(new File(icondy, "icondy-signed.apk").exists());
    }
}
