/*
 * Holds one blend icon record: a row id, the new pack's name, the chosen pack name and package
 * name, two byte arrays of icon choices, a filter name and value pair, and an icon type, all
 * behind plain getters and setters. The activity builds partly filled instances (an id plus a few
 * fields) and passes them to the database helper, so any field left unset stays null, or zero for
 * the numbers.
 */
package ind.fem.black.rayyan.blendicons;

public class BlendIconEntity {
    /**
     * Row key that the full constructor does not take, so it stays zero until setId is called; the
     * activity sets it from BlendActivity.iconPackID before every update it sends.
     */
    private long id;
    private String newIconPackName;
    private String selectedIconPacks;
    private String selectedIconPackPackageName;
    /**
     * The activity stores here the serialized form of an empty String-to-String map whenever the
     * default pack is changed after confirmation.
     */
    private byte[] selectedIconsForNewIconPack;
    /**
     * Kept as text but holds a list index: the activity writes String.valueOf(which) and reads it
     * back with Integer.parseInt, so a value that is not a number makes that parse throw.
     */
    private String selectedDefaultIconPack;
    private byte[] selectedDefaultIcons;
    private String filterName;
    private String filterValue;

    public int getIconType() {
        return iconType;
    }

    public void setIconType(int iconType) {
        this.iconType = iconType;
    }

    /**
     * Declared after its accessors; it is zero unless the full constructor or setIconType sets it.
     */
    private int iconType;

    public BlendIconEntity() {
    }

    /**
     * Sets every field except id, which must still be set separately before the record can be
     * matched to a row.
     */
    public BlendIconEntity(String newIconPackName, String selectedIconPacks, String selectedIconPackPackageName, byte[] selectedIconsForNewIconPack,
                           String selectedDefaultIconPack, byte[] selectedDefaultIcons, String filterName, String filterValue, int iconType) {
        this.newIconPackName = newIconPackName;
        this.selectedIconPacks = selectedIconPacks;
        this.selectedIconPackPackageName = selectedIconPackPackageName;
        this.selectedIconsForNewIconPack = selectedIconsForNewIconPack;
        this.selectedDefaultIconPack = selectedDefaultIconPack;
        this.selectedDefaultIcons = selectedDefaultIcons;
        this.filterName = filterName;
        this.filterValue = filterValue;
        this.iconType = iconType;
    }

    @Override
    public String toString() {
        // Reports only the id, the new pack's name and the chosen pack names; the byte arrays,
        // filter and icon type are left out.
        return "BlendIconEntity [id=" + id + ", iconPackName="
                + newIconPackName + ", selectedIconPacks="
                + selectedIconPacks + "]";
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getSelectedIconPacks() {
        return selectedIconPacks;
    }

    public void setSelectedIconPacks(String selectedIconPacks) {
        this.selectedIconPacks = selectedIconPacks;
    }

    public byte[] getSelectedIconsForNewIconPack() {
        return selectedIconsForNewIconPack;
    }

    /**
     * Keeps the caller's array reference as given, so later writes to that array change this
     * entity too.
     */
    public void setSelectedIconsForNewIconPack(byte[] selectedIconsForNewIconPack) {
        this.selectedIconsForNewIconPack = selectedIconsForNewIconPack;
    }

    public String getNewIconPackName() {
        return newIconPackName;
    }

    public void setNewIconPackName(String newIconPackName) {
        this.newIconPackName = newIconPackName;
    }

    public String getSelectedIconPackPackageName() {
        return selectedIconPackPackageName;
    }

    public void setSelectedIconPackPackageName(String selectedIconPackPackageName) {
        this.selectedIconPackPackageName = selectedIconPackPackageName;
    }

    public String getSelectedDefaultIconPack() {
        return selectedDefaultIconPack;
    }

    public void setSelectedDefaultIconPack(String selectedDefaultIconPack) {
        this.selectedDefaultIconPack = selectedDefaultIconPack;
    }

    public byte[] getSelectedDefaultIcons() {
        return selectedDefaultIcons;
    }

    public void setSelectedDefaultIcons(byte[] selectedDefaultIcons) {
        this.selectedDefaultIcons = selectedDefaultIcons;
    }

    public String getFilterValue() {
        return filterValue;
    }

    public void setFilterValue(String filterValue) {
        this.filterValue = filterValue;
    }

    public String getFilterName() {
        return filterName;
    }

    public void setFilterName(String filterName) {
        this.filterName = filterName;
    }

}
