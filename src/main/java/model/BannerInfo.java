package model;

import java.io.Serializable;

/**
 * One banner picture from the server: its link, id and file path.
 */
public class BannerInfo implements Serializable {
    private String url;
    private String id;
    private String filePath;

    public BannerInfo(String url, String id, String filePath) {
        this.url = url;
        this.id = id;
        this.filePath = filePath;
    }
}
