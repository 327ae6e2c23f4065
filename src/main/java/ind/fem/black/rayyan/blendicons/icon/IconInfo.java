package ind.fem.black.rayyan.blendicons.icon;

import android.text.TextUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * One appfilter entry: a flattened component ("pkg/cls") with its drawable name, or with the day
 * prefix of a calendar entry.
 */
public class IconInfo {
    /**
     * Component to the file name (without ".png") its icon gets in the pack being built: the PNG is
     * written there and the generated appfilter item names it. Filled while the packs' appfilters
     * load and while unthemed components are collected; each component keeps the first name it
     * gets, and distinct components get distinct names (see fileNameFor). A build replaces the map
     * with an empty one when it ends; the next build fills it again (see keepEarlierNames).
     */
    public static HashMap<String, String> drawableName2drawableNameInFileMap = new HashMap<String, String>();
    /**
     * Suffix counter for file names already taken by another component; a build resets it to 1.
     */
    public static long count = 1L;
    /**
     * Nova launcher components that take the file of the Nova shortcut handler.
     */
    public static List<String> novaList = Arrays.asList(
            "com.teslacoilsw.launcher/com.android.launcher2.Launcher",
            "com.teslacoilsw.launcher/com.android.launcher3.Launcher",
            "com.teslacoilsw.launcher/com.teslacoilsw.launcher.NovaLauncher");

    /** The map in place when a build last collected its icons. */
    private static HashMap<String, String> earlierMap;

    private final String componentName;
    private String drawableName;
    private final String prefix;

    public IconInfo(String componentName, String drawableName, String prefix) {
        this.componentName = componentName;
        this.drawableName = drawableName;
        this.prefix = prefix;
    }

    public String getComponentName() {
        return componentName;
    }

    public String getDrawableName() {
        return drawableName;
    }

    public void setDrawableName(String drawableName) {
        this.drawableName = drawableName;
    }

    public String getPrefix() {
        return prefix;
    }

    /**
     * The file name of the component's icon: the one it already has, else the wanted name, or when
     * another component has that one, the wanted name with "_" and the next count appended.
     */
    static synchronized String fileNameFor(String componentName, String wanted) {
        String name = drawableName2drawableNameInFileMap.get(componentName);
        if (!TextUtils.isEmpty(name)) {
            return name;
        }
        name = wanted;
        while (drawableName2drawableNameInFileMap.containsValue(name)) {
            name = wanted + "_" + count++;
        }
        drawableName2drawableNameInFileMap.put(componentName, name);
        return name;
    }

    /**
     * Called as a build starts to collect its icons: when the map was replaced since the last call,
     * it takes every name of the earlier map for components that it lacks (unless another component
     * has that name), so a second build on the same screen names each component as the first did.
     */
    static synchronized void keepEarlierNames() {
        HashMap<String, String> map = drawableName2drawableNameInFileMap;
        if (map == earlierMap) {
            return;
        }
        if (earlierMap != null) {
            Set<String> taken = new HashSet<String>(map.values());
            for (Map.Entry<String, String> entry : earlierMap.entrySet()) {
                if (!map.containsKey(entry.getKey()) && taken.add(entry.getValue())) {
                    map.put(entry.getKey(), entry.getValue());
                }
            }
        }
        earlierMap = map;
    }
}
