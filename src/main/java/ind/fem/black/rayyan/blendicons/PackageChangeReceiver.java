/*
 * When an app is freshly installed rather than updated, finds its launcher component and adds that
 * app's icon to each saved blend icon pack whose zip already exists on external storage. onReceive
 * resolves the package and component. updateExistingIconPacks then walks every saved record from
 * MySQLiteHelper, reloads its source icon packs and picks the default one. savePng writes the
 * chosen bitmap as a PNG into a staging folder, copies it into the zip and removes the folder. An
 * icon already present in a zip is not written again, and the receiver only reads from the
 * database.
 */
package ind.fem.black.rayyan.blendicons;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import ind.fem.black.rayyan.blendicons.icon.IconPack;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class PackageChangeReceiver extends BroadcastReceiver {


    /**
     * Set afresh on each onReceive, before updateExistingIconPacks reads the saved records through
     * it.
     */
    private MySQLiteHelper db;
    private static String TAG = "PackageChangeReceiver";
    private String packageName;

    @Override
    public void onReceive(Context context, Intent intent) {

        db = MySQLiteHelper.getInstance(context);


        if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)) {

            // Only handle fresh installs, not updates of an existing app
            boolean replacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
            if (!replacing) {

                System.out.println(TAG + replacing);
                packageName = getPackageName(intent);

                if (packageName != null) {
                    // getLaunchIntentForPackage returns null for an app with no launcher activity,
                    // so such apps get no icons.
                    Intent i = context.getPackageManager().getLaunchIntentForPackage(packageName);
                    if (i != null) {
                        // The flattened form is package/class, e.g.
                        // com.example.app/com.example.app.MainActivity, and is the key the icon
                        // packs are queried with.
                        String cmpName = i.getComponent().flattenToString();

                        //check icon packs for icon availability and create on device if required
                        updateExistingIconPacks(context, cmpName);
                    }
                }
            }

        }
    }

    /**
     * Install broadcasts carry a package: URI whose scheme-specific part is the package name. With
     * no data URI this returns null and onReceive does nothing.
     */
    private static String getPackageName(Intent intent) {
        Uri uri = intent.getData();
        return uri != null ? uri.getSchemeSpecificPart() : null;
    }

    /**
     * The pack lives at ICondy/<fileName>.zip under external storage, with entries named
     * <fileName>/drawable/<icon>.png. The PNG is first written to the staging folder
     * ICondy/<fileName>/drawable and added to the zip under that entry name. Then the whole
     * ICondy/<fileName> folder is deleted, while the zip, with its .zip suffix, stays. Nothing is
     * written when the zip does not exist yet.
     */
    private void savePng(Bitmap icon, String relativeIconName, String fileName, String cmpName) {

        boolean success = false;

        String filePathLog = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "ICondy" + File.separator + fileName + File.separator + fileName + ".log";

        // A null bitmap or a null or empty icon name ends the call after logging the inputs.
        if (icon == null || relativeIconName == null || relativeIconName != null && relativeIconName.length() == 0) {
            Log.e(TAG, "relativeIconName>>>> " + relativeIconName);
            Log.e(TAG, "icon>>>> " + icon);
            Log.e(TAG, "pkgName>>>> " + cmpName);
            return;
        }

        String path = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "ICondy" + File.separator + fileName + File.separator + "drawable";
        String zipFilePath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "ICondy" + File.separator + fileName;

        File f1 = new File(zipFilePath + ".zip");
        if (f1.exists()) {

            boolean isFileExists = isFileAlreadyExistsinZipFile(zipFilePath + ".zip", fileName + File.separator + "drawable" + File.separator + relativeIconName + ".png");

            // An existing entry of the same name is never overwritten, so the first icon saved
            // under a name stays.
            if (isFileExists == false) {
                File dest = new File(path);
                dest.mkdirs();

                FileOutputStream outStream;
                File file = new File(path, relativeIconName + ".png");
                try {
                    outStream = new FileOutputStream(file);
                    // PNG is lossless, so the quality of 100 has no effect. success stays false if
                    // the stream could not be opened or compress failed, and then the zip is left
                    // alone.
                    success = icon.compress(Bitmap.CompressFormat.PNG, 100, outStream);
                    outStream.flush();
                    outStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (success) {

                    try {
                        ZipHelper.addFilesToZip(zipFilePath + ".zip", fileName + File.separator + "drawable" + File.separator + relativeIconName + ".png", path + File.separator + relativeIconName + ".png");

                        // Deletion shares the try with the zip write, so it runs only when
                        // addFilesToZip returns without throwing.
                        File dirToDelete = new File(zipFilePath);
                        CommonUI.DeleteRecursive(dirToDelete);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }

        }
    }

    /**
     * Handles each saved record on its own. Records with no default pack, a default index below 0,
     * or a chosen pack that failed to load are skipped, and each continue moves on to the next
     * record. The chosen pack's own icon is saved when it has one; otherwise, if the pack themes
     * missing icons, the app's launcher icon run through themeIcon is saved.
     */
    private void updateExistingIconPacks(Context context, String cmpName) {

        // Package part of the flattened component name, used for PackageManager lookups
        String appPackageName = cmpName;
        if (appPackageName.contains("/")) {
            appPackageName = appPackageName.substring(0, appPackageName.indexOf('/'));
        }

        List<BlendIconEntity> blendIconEntityList = db.getAllBlendIcons();

        for (int j = 0; j < blendIconEntityList.size(); j++) {

            BlendIconEntity blendIconEntity = blendIconEntityList.get(j);

            if (blendIconEntity == null) {
                continue;
            }

            String iconPackName = blendIconEntity.getNewIconPackName();
            String defaultIconPackStr = blendIconEntity.getSelectedDefaultIconPack();
            if (defaultIconPackStr == null) {
                continue;
            }
            // The default pack is saved as the text of an index into the list built below; for
            // example, "1" selects the second comma-separated package name.
            int defaultIconPack = Integer.parseInt(defaultIconPackStr);

            ArrayList<String> iconPacks = new ArrayList<String>();
            ArrayList<IconPack> iconPackList = new ArrayList<IconPack>();
            // A fresh empty list for each record, handed to every getIconNameRelative call made
            // for it.
            List<String> history = new ArrayList<String>();


            String savedItems = blendIconEntity.getSelectedIconPackPackageName();

            if (savedItems != null) {
                // Order of this list must match the saved order for the default index to pick the
                // right pack; a pack that fails to load keeps its index as null.
                iconPacks.addAll(Arrays.asList(savedItems.split(",")));

                for (int i = 0; i < iconPacks.size(); i++) {
                    try {
                        // store iconpacks
                        IconPack iPack = new IconPack(context, iconPacks.get(i));
                        iPack.loadAppFilter();
                        iPack.loadIconCategories(context);
                        iconPackList.add(iPack);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                        iconPackList.add(null);
                    }
                }

                if (iconPackList.size() > 0 && defaultIconPack >= 0) {

                    // An advanced pack's list holds only its default pack; its stored index
                    // points into the sorted names of all installed packs.
                    IconPack iconpreview = iconPackList.get(blendIconEntity.getIconType() == 2 ? 0 : defaultIconPack);

                    if (iconpreview != null) {
                        Drawable icon = iconpreview.loadIcon(cmpName, false);

                        if (icon == null && !iconpreview.isAppFilterLoaded()) {
                            // This pack gives no icon for the app; the next saved pack is tried.
                            continue;
                        }

                        // Reached only when the pack's app filter loaded but gives no icon for
                        // this component.
                        if (icon == null) {
                            if (iconpreview.shouldThemeMissingIcons()) {
                                String relativeIconName = iconpreview.getIconNameRelative(cmpName, history, false);

                                try {
                                    // The app's own launcher icon is the base that themeIcon works
                                    // on. If the lookup fails, icon stays null and is still passed
                                    // on to drawableToBitmap.
                                    icon = context.getPackageManager().getApplicationIcon(appPackageName);
                                } catch (PackageManager.NameNotFoundException e) {
                                    e.printStackTrace();
                                }

                                // Name fallback order: the pack's relative icon name, then the app
                                // label, then "(unknown)".
                                if (relativeIconName == null || relativeIconName.isEmpty()) {
                                    ApplicationInfo ai = null;
                                    try {
                                        ai = context.getPackageManager().getApplicationInfo(appPackageName, 0);
                                    } catch (PackageManager.NameNotFoundException e) {
                                    }
                                    relativeIconName = (String) (ai != null ? context.getPackageManager().getApplicationLabel(ai) : "(unknown)");

                                }
                                try {
                                    Bitmap tmpIcon = CommonUI.drawableToBitmap(icon);
                                    Bitmap tmpFinalIcon = iconpreview.themeIcon(tmpIcon);
                                    // Each run of whitespace becomes one underscore and the name
                                    // is lowercased, so a label "My  App" is saved as my_app.png.
                                    savePng(tmpFinalIcon, relativeIconName.replaceAll("\\s+", "_").toLowerCase(), iconPackName, cmpName);

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                continue;
                            }
                        } else {

                            Drawable tempIcon = iconpreview.loadIcon(cmpName, false);
                            Bitmap bmp = CommonUI.drawableToBitmap(tempIcon);
                            String relativeIconName = iconpreview.getIconNameRelative(cmpName, history, false);

                            if (relativeIconName == null || relativeIconName.isEmpty()) {
                                ApplicationInfo ai = null;
                                try {
                                    ai = context.getPackageManager().getApplicationInfo(appPackageName, 0);
                                } catch (PackageManager.NameNotFoundException e) {
                                }
                                relativeIconName = (String) (ai != null ? context.getPackageManager().getApplicationLabel(ai) : "(unknown)");
                            }
                            savePng(bmp, relativeIconName.replaceAll("\\s+", "_").toLowerCase(), iconPackName, cmpName);
                        }
                    }
                }
            }
        }
    }


    /**
     * Collects every entry name of the zip and reports whether newEntryFile is among them,
     * compared as exact strings. On Android File.separator is "/", the separator zip entry names
     * use, so the names savePng builds can match. A zip that cannot be opened or read gives false,
     * and savePng then goes on to write.
     */
    private boolean isFileAlreadyExistsinZipFile(String zipfilepath, String newEntryFile) {

        Set<String> entries = new LinkedHashSet<String>();

        FileInputStream fis;
        try {
            fis = new FileInputStream(zipfilepath);

            ZipInputStream zis = new ZipInputStream(new BufferedInputStream(fis));
            ZipEntry ze;
            while ((ze = zis.getNextEntry()) != null) {
                String name = ze.getName();
                entries.add(name);

            }
            zis.close();
            if (entries.contains(newEntryFile)) {
                System.out.println("newFilePath " + newEntryFile);
                return true;
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

}
