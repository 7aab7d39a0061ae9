package model;

import java.io.Serializable;

/**
 * One result of an update check: the app name, the APK URL, the version and whether it has an
 * update. It travels in the check's broadcast.
 */
public class CourseItem implements Serializable {
    private String name;
    private String url;
    private String version;
    private boolean hasUpdate;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public boolean hasUpdate() {
        return hasUpdate;
    }

    public void setHasUpdate(boolean hasUpdate) {
        this.hasUpdate = hasUpdate;
    }
}
