/*
 * Checks IconPack and CommonUI against the packs and apps that StandInDevice installs. Cases cover
 * listing packs and launchable apps, and loading an appfilter from pack resources, assets or a
 * file. Others cover matching components to drawables, themed and calendar icons, and theming an
 * icon a pack lacks. Each pack is used after load(), which runs loadAppFilter and then
 * loadIconCategories. IconInfo's static component-to-file-name map and counter are reset before
 * each test, so generated names such as clock_1 come out the same every run.
 */
package ind.fem.black.rayyan.blendicons.icon;

import static ind.fem.black.rayyan.blendicons.device.StandInDevice.CALENDAR;
import static ind.fem.black.rayyan.blendicons.device.StandInDevice.CHROME;
import static ind.fem.black.rayyan.blendicons.device.StandInDevice.CLOCK;
import static ind.fem.black.rayyan.blendicons.device.StandInDevice.NOTES;
import static ind.fem.black.rayyan.blendicons.device.StandInDevice.PACK_ALPHA;
import static ind.fem.black.rayyan.blendicons.device.StandInDevice.PACK_BETA;
import static ind.fem.black.rayyan.blendicons.device.StandInDevice.PACK_GAMMA;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;

import ind.fem.black.rayyan.blendicons.CommonUI;
import ind.fem.black.rayyan.blendicons.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class IconPackTest {
    /**
     * Same activity class as CLOCK under another package, which StandInDevice does not install.
     */
    private static final String OTHER_CLOCK = "com.google.android.deskclock/com.android.deskclock.DeskClock";
    private Context context;

    @Before
    public void setUp() {
        TestSupport.startDevice();
        context = RuntimeEnvironment.getApplication();
        // getAllApps takes no context argument, so this static is set before any CommonUI call.
        CommonUI.CONTEXT = context;
        IconInfo.drawableName2drawableNameInFileMap.clear();
        // From a count of 1, the second component on one drawable is named clock_1.
        IconInfo.count = 1L;
    }

    private IconPack load(String pkg) throws PackageManager.NameNotFoundException {
        // The constructor throws NameNotFoundException for a package that is not installed.
        IconPack pack = new IconPack(context, pkg);
        pack.loadAppFilter();
        pack.loadIconCategories(context);
        return pack;
    }

    @Test
    public void installedPacksAndAppsAreListedWithTheirLabels() {
        List<String> packs = CommonUI.getIconPacks(context);
        // Each of the three packs registers a theme action, and all three are found.
        assertEquals(3, packs.size());
        assertTrue(packs.containsAll(Arrays.asList(PACK_ALPHA, PACK_BETA, PACK_GAMMA)));
        List<String> names = CommonUI.getIconPackNames(packs, context);
        assertEquals("Beta Icons", names.get(packs.indexOf(PACK_BETA)));
        // getIconPackMap maps label to package, the reverse direction of getIconPackNames.
        assertEquals(PACK_GAMMA, CommonUI.getIconPackMap(packs, context).get("Gamma Icons"));

        List<String> apps = new ArrayList<>();
        for (ResolveInfo info : CommonUI.getAllApps()) {
            // Flattened as package/class to compare with StandInDevice's constants.
            apps.add(info.activityInfo.packageName + "/" + info.activityInfo.name);
        }
        // The six sample apps and this app; the home apps are no launcher activities.
        assertEquals(7, apps.size());
        assertTrue(apps.containsAll(Arrays.asList(CALENDAR, CLOCK, CHROME, NOTES)));
    }

    @Test
    public void packLoadsItsAppFilterAndCategoriesFromResOrAssets() throws Exception {
        IconPack alpha = load(PACK_ALPHA);
        assertTrue(alpha.isAppFilterLoaded());
        assertEquals(8, alpha.getAppFilter().size());
        // Alpha's system-apps category holds 11 previews; entry 1 of its G-apps category is
        // chrome2.
        assertEquals(11, alpha.getIconPreviews().get(CommonUI.SYSTEM_APPS_SC).size());
        assertEquals("chrome2", alpha.getIconPreviews().get(CommonUI.G_APPS_SC).get(1).getDrawableName());
        assertFalse(alpha.shouldThemeMissingIcons());

        IconPack gamma = load(PACK_GAMMA);
        assertTrue(gamma.isAppFilterLoaded());
        // Gamma's appfilter comes from assets and holds 3 items, one of them for Chrome.
        assertEquals(3, gamma.getAppFilter().size());
        assertNotNull(gamma.loadIcon(CHROME, false));
    }

    @Test
    public void componentsMatchByFullNameAndEachGetsItsOwnFile() throws Exception {
        IconPack alpha = load(PACK_ALPHA);
        assertNotNull(alpha.loadIcon(CLOCK, false));
        assertNotNull(alpha.loadIcon(OTHER_CLOCK, false));
        // Matching needs the whole component: the other package's DeskClock matches, but another
        // class in CLOCK's package does not.
        assertNull(alpha.loadIcon("com.android.deskclock/com.android.deskclock.Alarm", false));
        assertEquals("clock", alpha.getDrawableName(OTHER_CLOCK, null, false));

        // Both clocks show alpha's "clock", but a blend may give them different icons.
        assertEquals("clock", IconInfo.drawableName2drawableNameInFileMap.get(CLOCK));
        // Two components on one drawable each get their own file name, the second with suffix _1.
        assertEquals("clock_1", IconInfo.drawableName2drawableNameInFileMap.get(OTHER_CLOCK));
        load(PACK_BETA);
        // Loading beta afterwards keeps CLOCK mapped to clock rather than renaming it.
        assertEquals("clock", IconInfo.drawableName2drawableNameInFileMap.get(CLOCK));
        assertEquals("weather", alpha.getIconNameRelative(
                "com.example.weather/com.example.weather.WeatherActivity", null));
    }

    @Test
    public void themedIconAndCalendarDaysComeFromThePack() throws Exception {
        IconPack beta = load(PACK_BETA);
        Bitmap clock = CommonUI.drawableToBitmap(beta.loadIcon(CLOCK, false));
        // The centre is beta's drawable colour, not the app's own 0xFF43A047.
        assertEquals(0xff1e2dcc, clock.getPixel(24, 24));

        assertEquals(1, beta.getCalendarIcons().size());
        IconInfo calendar = beta.getCalendarIcons().get(0);
        assertEquals(CALENDAR, calendar.getComponentName());
        // Beta's one calendar entry is for CALENDAR; its prefix plus a day, 31 here, names that
        // day's drawable.
        assertNotNull(beta.loadSingleIconFromIconPack(PACK_BETA, calendar.getPrefix() + 31, false, null));
    }

    @Test
    public void missingIconIsThemedWithBackScaleMaskAndUpon() throws Exception {
        IconPack beta = load(PACK_BETA);
        // Beta declares iconback, iconmask, iconupon and a scale, so icons it lacks are themed.
        assertTrue(beta.shouldThemeMissingIcons());
        Bitmap notes = CommonUI.drawableToBitmap(context.getPackageManager().getApplicationIcon("com.example.notes"));

        Bitmap themed = beta.themeIcon(notes);
        assertEquals(48, themed.getWidth());
        int back = 0xffccaa47;
        // The icon is scaled to 0.75 about the centre: 48 * 0.75 = 36, leaving 6 pixels of back on
        // each side, so the centre keeps the notes colour.
        assertEquals(0xff6d4c41, themed.getPixel(24, 24));
        // x = 3 lies in that 6-pixel border and shows the back colour.
        assertEquals("outside the icon scaled to 0.75", back, themed.getPixel(3, 24));
        assertEquals("cut by the mask", back, themed.getPixel(8, 40));
        assertEquals("upon", 0xffffffff, themed.getPixel(24, 2));
    }

    @Test
    public void missingIconIsNamedAfterItsComponent() throws Exception {
        IconPack alpha = load(PACK_ALPHA);
        // With true, loadIcon returns null but records the component under a generated name:
        // package dots become underscores, then the lowercased simple class name.
        assertNull(alpha.loadIcon(NOTES, true));
        String name = "com_example_notes_mainactivity";
        assertEquals(NOTES, alpha.getUnthemedMap().get(name));
        assertEquals(Arrays.asList(name), alpha.getUnthemedMapWithList().get(NOTES));
        assertEquals(name, IconInfo.drawableName2drawableNameInFileMap.get(NOTES));

        List<String> history = new ArrayList<>();
        assertEquals(name, alpha.getDrawableName(NOTES, history, true));
        assertEquals(Arrays.asList(name), history);
        // With false the generated name is not used and null comes back.
        assertNull(alpha.getDrawableName(NOTES, null, false));
    }

    @Test
    public void packThatIsNotInstalledIsRefused() throws Exception {
        assertThrows(PackageManager.NameNotFoundException.class, () -> new IconPack(context, "com.example.gone"));
        IconPack alpha = load(PACK_ALPHA);
        // An uninstalled package yields null here instead of an exception.
        assertNull(alpha.loadSingleIconFromIconPack("com.example.gone", "clock", false, null));
    }

    @Test
    public void generatedAppFilterFileIsRead() throws Exception {
        File file = new File(context.getCacheDir(), "appfilter.xml");
        try (FileWriter out = new FileWriter(file)) {
            // The file wraps each component in ComponentInfo{...}; .Main is a short class name.
            out.write("<resources><iconback img1=\"iconback\"/>"
                    + "<calendar component=\"ComponentInfo{" + CALENDAR + "}\" prefix=\"cal_\"/>"
                    + "<item component=\"ComponentInfo{" + CLOCK + "}\" drawable=\"clock_1\"/>"
                    + "<item component=\"ComponentInfo{com.android.chrome/.Main}\" drawable=\"chrome\"/></resources>");
        }
        // A pack with no package reads the file path given to loadAppFilter.
        IconPack pack = new IconPack(context);
        pack.loadAppFilter(file.getPath());
        assertTrue(pack.isAppFilterLoaded());
        // Only item entries count; the iconback and calendar entries are not items.
        assertEquals(2, pack.getAppFilter().size());
        assertEquals("clock_1", pack.getAppFilter().get(0).getDrawableName());
        // A short class name is expanded with its package: .Main becomes com.android.chrome.Main.
        assertEquals("com.android.chrome/com.android.chrome.Main", pack.getAppFilter().get(1).getComponentName());
        assertEquals("cal_", pack.getCalendarIcons().get(0).getPrefix());
        // An iconback alone does not turn on theming of missing icons.
        assertFalse(pack.shouldThemeMissingIcons());
        // Reading a file fills nothing into IconInfo's static name map, unlike loading a pack.
        assertTrue(IconInfo.drawableName2drawableNameInFileMap.isEmpty());

        IconPack none = new IconPack(context);
        none.loadAppFilter(new File(context.getCacheDir(), "none.xml").getPath());
        // A path to no file leaves the appfilter unloaded rather than throwing.
        assertFalse(none.isAppFilterLoaded());
    }
}
