package ind.fem.black.rayyan.blendicons.icon;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import ind.fem.black.rayyan.blendicons.CommonUI;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * An installed icon pack read through its own resources: the appfilter (res/xml/appfilter.xml, else
 * assets/appfilter.xml, or a generated file), the drawable.xml categories, its icons and the
 * theming of icons it lacks (iconback, scaled icon, iconmask, iconupon).
 */
public class IconPack {
    private static final String TAG = "IconPack";

    private final Context context;
    private final String packageName;
    private final Resources resources;

    /** Flattened component ("pkg/cls") to the drawable name of its first appfilter item. */
    private final HashMap<String, String> items = new HashMap<String, String>();
    private final List<IconInfo> appFilter = new ArrayList<IconInfo>();
    private final List<IconInfo> calendarIcons = new ArrayList<IconInfo>();
    private final List<Drawable> iconBackList = new ArrayList<Drawable>();
    private Bitmap iconMask;
    private Bitmap iconUpon;
    private float scale = 1f;
    private boolean appFilterLoaded;

    private final HashMap<String, List<IconPreview>> iconPreviews = new HashMap<String, List<IconPreview>>();

    /** Drawable name the build writes for a component the pack lacks, to that component. */
    private final HashMap<String, String> unthemedMap = new HashMap<String, String>();
    /** Component the pack lacks to the names given to it. */
    private final HashMap<String, List<String>> unthemedMapWithList = new HashMap<String, List<String>>();

    /**
     * The pack installed as packageName; throws when it is not installed.
     */
    public IconPack(Context context, String packageName) throws PackageManager.NameNotFoundException {
        this.context = context;
        this.packageName = packageName;
        this.resources = context.getPackageManager().getResourcesForApplication(packageName);
    }

    /**
     * A pack on the app's own resources, for reading a generated appfilter file with
     * loadAppFilter(path).
     */
    public IconPack(Context context) throws PackageManager.NameNotFoundException {
        this(context, context.getPackageName());
    }

    /**
     * Reads the pack's appfilter; every item's component also gets its file name in
     * IconInfo.drawableName2drawableNameInFileMap. isAppFilterLoaded tells whether it was found and
     * read. CommonUI.LOADING_ICONPACK is set while it runs.
     */
    public void loadAppFilter() {
        CommonUI.LOADING_ICONPACK = true;
        try {
            appFilterLoaded = readPackXml("appfilter", new XmlHandler() {
                @Override
                public void handle(XmlPullParser parser) throws XmlPullParserException, IOException {
                    parseAppFilter(parser, true);
                }
            });
        } finally {
            CommonUI.LOADING_ICONPACK = false;
        }
    }

    /**
     * Reads an appfilter file, such as the one of a generated pack. Its images are not loaded, as
     * they are not resources of this pack.
     */
    public void loadAppFilter(String path) {
        FileReader reader = null;
        try {
            reader = new FileReader(path);
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(reader);
            parseAppFilter(parser, false);
            appFilterLoaded = true;
        } catch (IOException | XmlPullParserException e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public boolean isAppFilterLoaded() {
        return appFilterLoaded;
    }

    /**
     * Reads drawable.xml: each item belongs to the category above it (items before any category to
     * "").
     */
    public void loadIconCategories(Context context) {
        readPackXml("drawable", new XmlHandler() {
            @Override
            public void handle(XmlPullParser parser) throws XmlPullParserException, IOException {
                String category = "";
                for (int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
                    if (type != XmlPullParser.START_TAG) {
                        continue;
                    }
                    if ("category".equals(parser.getName())) {
                        category = parser.getAttributeValue(null, "title");
                        if (category == null) {
                            category = "";
                        }
                        previewsOf(category);
                    } else if ("item".equals(parser.getName())) {
                        String drawable = parser.getAttributeValue(null, "drawable");
                        if (!TextUtils.isEmpty(drawable)) {
                            previewsOf(category).add(new IconPreview(drawable));
                        }
                    }
                }
            }
        });
    }

    /** Category title to its drawables, filled by loadIconCategories. */
    public HashMap<String, List<IconPreview>> getIconPreviews() {
        return iconPreviews;
    }

    /**
     * The pack's icon for the flattened component, or null. With collectUnthemed, as a build calls
     * it, the file names of the build before are kept and a component without an icon is recorded
     * in the unthemed maps.
     */
    public Drawable loadIcon(String componentName, boolean collectUnthemed) {
        if (collectUnthemed) {
            IconInfo.keepEarlierNames();
        }
        Drawable icon = loadDrawable(resources, packageName, items.get(componentName));
        if (icon == null && collectUnthemed) {
            collectUnthemed(componentName, null);
        }
        return icon;
    }

    /**
     * The drawable named drawableName in the pack packageName, or null. With collectUnthemed and a
     * component given, that component is recorded in the unthemed maps when it is missing.
     */
    public Drawable loadSingleIconFromIconPack(String packageName, String drawableName, boolean collectUnthemed, String componentName) {
        Resources res = resources;
        if (packageName != null && !packageName.equals(this.packageName)) {
            try {
                res = context.getPackageManager().getResourcesForApplication(packageName);
            } catch (PackageManager.NameNotFoundException e) {
                res = null;
            }
        }
        Drawable icon = loadDrawable(res, packageName, drawableName);
        if (icon == null && collectUnthemed && !TextUtils.isEmpty(componentName)) {
            collectUnthemed(componentName, null);
        }
        return icon;
    }

    /**
     * The appfilter's drawable name for the component. When it has none: with collectUnthemed the
     * name recorded for it in the unthemed maps (added to history too), else null.
     */
    public String getDrawableName(String componentName, List<String> history, boolean collectUnthemed) {
        String name = items.get(componentName);
        if (name == null && collectUnthemed) {
            name = collectUnthemed(componentName, history);
        }
        return name;
    }

    public String getIconNameRelative(String componentName, List<String> history) {
        return getIconNameRelative(componentName, history, false);
    }

    /**
     * The name of the component's icon file: the first name in history (the names recorded for it),
     * else its name in IconInfo.drawableName2drawableNameInFileMap, else getDrawableName.
     */
    public String getIconNameRelative(String componentName, List<String> history, boolean collectUnthemed) {
        if (history != null && !history.isEmpty()) {
            return history.get(0);
        }
        String fileName = IconInfo.drawableName2drawableNameInFileMap.get(componentName);
        if (!TextUtils.isEmpty(fileName)) {
            return fileName;
        }
        return getDrawableName(componentName, history, collectUnthemed);
    }

    /**
     * Whether the pack themes icons it lacks: it has an iconback, an iconmask or an iconupon.
     */
    public boolean shouldThemeMissingIcons() {
        return !iconBackList.isEmpty() || iconMask != null || iconUpon != null;
    }

    /**
     * The first iconback, over it the icon scaled by the pack's scale and centred with the
     * iconmask's opaque parts cut out of it, and the iconupon on top; the size is the iconback's,
     * or the icon's when there is none.
     */
    public Bitmap themeIcon(Bitmap icon) {
        if (icon == null) {
            return null;
        }
        Bitmap back = iconBackList.isEmpty() ? null : CommonUI.drawableToBitmap(iconBackList.get(0));
        int w = back != null ? back.getWidth() : icon.getWidth();
        int h = back != null ? back.getHeight() : icon.getHeight();
        Rect full = new Rect(0, 0, w, h);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

        Bitmap layer = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas layerCanvas = new Canvas(layer);
        int sw = Math.round(w * scale);
        int sh = Math.round(h * scale);
        int left = (w - sw) / 2;
        int top = (h - sh) / 2;
        layerCanvas.drawBitmap(icon, null, new Rect(left, top, left + sw, top + sh), paint);
        if (iconMask != null) {
            Paint maskPaint = new Paint(paint);
            maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
            layerCanvas.drawBitmap(iconMask, null, full, maskPaint);
        }

        Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        if (back != null) {
            canvas.drawBitmap(back, null, full, paint);
        }
        canvas.drawBitmap(layer, 0, 0, paint);
        if (iconUpon != null) {
            canvas.drawBitmap(iconUpon, null, full, paint);
        }
        return result;
    }

    public List<Drawable> getIconBackList() {
        return iconBackList;
    }

    public boolean hasIconMask() {
        return iconMask != null;
    }

    public boolean hasIconUpon() {
        return iconUpon != null;
    }

    public Bitmap getIconMaskBitmap() {
        return iconMask;
    }

    public Bitmap getIconUponBitmap() {
        return iconUpon;
    }

    /** The calendar entries: component with the prefix of its day icons (prefix + 1 to 31). */
    public List<IconInfo> getCalendarIcons() {
        return calendarIcons;
    }

    /** The appfilter items in file order. */
    public List<IconInfo> getAppFilter() {
        return appFilter;
    }

    public HashMap<String, String> getUnthemedMap() {
        return unthemedMap;
    }

    public HashMap<String, List<String>> getUnthemedMapWithList() {
        return unthemedMapWithList;
    }

    public Resources getResources() {
        return resources;
    }

    public String getPackageName() {
        return packageName;
    }

    public Context getContext() {
        return context;
    }

    private interface XmlHandler {
        void handle(XmlPullParser parser) throws XmlPullParserException, IOException;
    }

    /**
     * Hands res/xml/name.xml of the pack, else its assets/name.xml, to the handler; false when
     * neither is there or it can't be read.
     */
    private boolean readPackXml(String name, XmlHandler handler) {
        try {
            int id = resources.getIdentifier(name, "xml", packageName);
            if (id != 0) {
                XmlResourceParser parser = resources.getXml(id);
                try {
                    handler.handle(parser);
                } finally {
                    parser.close();
                }
                return true;
            }
            InputStream in = resources.getAssets().open(name + ".xml");
            try {
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(in, "UTF-8");
                handler.handle(parser);
            } finally {
                in.close();
            }
            return true;
        } catch (IOException | XmlPullParserException | Resources.NotFoundException e) {
            Log.w(TAG, packageName + " has no readable " + name + ".xml: " + e);
            return false;
        }
    }

    /**
     * Reads item, calendar, iconback, iconmask, iconupon and scale elements. Images are loaded
     * and file names given only for the pack's own appfilter (fromPack).
     */
    private void parseAppFilter(XmlPullParser parser, boolean fromPack) throws XmlPullParserException, IOException {
        for (int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
            if (type != XmlPullParser.START_TAG) {
                continue;
            }
            String tag = parser.getName();
            if ("item".equals(tag)) {
                String component = componentOf(parser.getAttributeValue(null, "component"));
                String drawable = parser.getAttributeValue(null, "drawable");
                if (component != null && !TextUtils.isEmpty(drawable)) {
                    appFilter.add(new IconInfo(component, drawable, null));
                    if (!items.containsKey(component)) {
                        items.put(component, drawable);
                    }
                    if (fromPack) {
                        IconInfo.fileNameFor(component, drawable);
                    }
                }
            } else if ("calendar".equals(tag)) {
                String component = componentOf(parser.getAttributeValue(null, "component"));
                String prefix = parser.getAttributeValue(null, "prefix");
                if (component != null && !TextUtils.isEmpty(prefix)) {
                    calendarIcons.add(new IconInfo(component, null, prefix));
                }
            } else if ("scale".equals(tag)) {
                String factor = parser.getAttributeValue(null, "factor");
                if (factor != null) {
                    try {
                        scale = Float.parseFloat(factor);
                    } catch (NumberFormatException e) {
                        Log.w(TAG, packageName + " scale " + factor);
                    }
                }
            } else if (fromPack && ("iconback".equals(tag) || "iconmask".equals(tag) || "iconupon".equals(tag))) {
                for (int i = 0; i < parser.getAttributeCount(); i++) {
                    if (!parser.getAttributeName(i).startsWith("img")) {
                        continue;
                    }
                    Drawable image = loadDrawable(resources, packageName, parser.getAttributeValue(i));
                    if (image == null) {
                        continue;
                    }
                    if ("iconback".equals(tag)) {
                        iconBackList.add(image);
                    } else if ("iconmask".equals(tag)) {
                        iconMask = CommonUI.drawableToBitmap(image);
                        break;
                    } else {
                        iconUpon = CommonUI.drawableToBitmap(image);
                        break;
                    }
                }
            }
        }
    }

    /** "ComponentInfo{pkg/cls}" (or "pkg/cls", "pkg/.cls") as "pkg/cls"; null when not a component. */
    private static String componentOf(String value) {
        if (value == null) {
            return null;
        }
        if (value.startsWith("ComponentInfo{") && value.endsWith("}")) {
            value = value.substring("ComponentInfo{".length(), value.length() - 1);
        }
        ComponentName cn = ComponentName.unflattenFromString(value);
        return cn != null ? cn.flattenToString() : null;
    }

    private static Drawable loadDrawable(Resources res, String packageName, String name) {
        if (res == null || TextUtils.isEmpty(name)) {
            return null;
        }
        int id = res.getIdentifier(name, "drawable", packageName);
        if (id == 0) {
            return null;
        }
        try {
            return res.getDrawable(id, null);
        } catch (Resources.NotFoundException e) {
            return null;
        }
    }

    private List<IconPreview> previewsOf(String category) {
        List<IconPreview> list = iconPreviews.get(category);
        if (list == null) {
            list = new ArrayList<IconPreview>();
            iconPreviews.put(category, list);
        }
        return list;
    }

    /**
     * Records a component the pack has no icon for under its file name (its name in
     * IconInfo.drawableName2drawableNameInFileMap, else one made from its package and class), so
     * the build writes a themed icon for it; returns that name.
     */
    private String collectUnthemed(String componentName, List<String> history) {
        String name = IconInfo.fileNameFor(componentName, unthemedName(componentName));
        unthemedMap.put(name, componentName);
        List<String> names = unthemedMapWithList.get(componentName);
        if (names == null) {
            names = new ArrayList<String>();
            unthemedMapWithList.put(componentName, names);
        }
        if (!names.contains(name)) {
            names.add(name);
        }
        if (history != null && history != names && !history.contains(name)) {
            history.add(name);
        }
        return name;
    }

    /** "com.example.notes/com.example.notes.MainActivity" gives "com_example_notes_mainactivity". */
    private static String unthemedName(String componentName) {
        ComponentName cn = ComponentName.unflattenFromString(componentName);
        String name = componentName;
        if (cn != null) {
            String cls = cn.getClassName();
            name = cn.getPackageName() + "_" + cls.substring(cls.lastIndexOf('.') + 1);
        }
        return name.toLowerCase(Locale.US).replaceAll("[^a-z0-9_]", "_");
    }
}
