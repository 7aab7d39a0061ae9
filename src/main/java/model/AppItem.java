package model;

/**
 * One launchable app of the More grid: its package, its icon as Base64 PNG text and its label.
 */
public class AppItem {
    private String id;
    private String packageName;
    private String icon;
    private String name;

    public AppItem(String id, String packageName, String icon, String name) {
        this.id = id;
        this.packageName = packageName;
        this.icon = icon;
        this.name = name;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getIcon() {
        return icon;
    }

    public String getName() {
        return name;
    }
}
