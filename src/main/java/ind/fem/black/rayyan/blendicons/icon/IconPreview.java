package ind.fem.black.rayyan.blendicons.icon;

/**
 * One drawable listed under a category of an icon pack's drawable.xml.
 */
public class IconPreview {
    private final String drawableName;

    public IconPreview(String drawableName) {
        this.drawableName = drawableName;
    }

    public String getDrawableName() {
        return drawableName;
    }
}
