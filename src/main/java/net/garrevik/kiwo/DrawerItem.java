package net.garrevik.kiwo;

/**
 * One row of the navigation drawer: a section header when built with a title, otherwise an entry
 * with its name and a Font Awesome glyph.
 */
public class DrawerItem {

    private String title;
    private String itemName;
    private String icon;

    /**
     * A header: itemName and icon stay null.
     */
    public DrawerItem(String title) {
        this.title = title;
    }

    /**
     * An entry: title stays null, which is what keeps it from being shown as a header.
     */
    public DrawerItem(String itemName, String icon) {
        this.itemName = itemName;
        this.icon = icon;
    }

    public String getTitle() {
        return title;
    }

    public String getItemName() {
        return itemName;
    }

    public String getIcon() {
        return icon;
    }
}
