package model;

import java.io.Serializable;

/**
 * One banner message from the server: its id and text.
 */
public class BannerMsg implements Serializable {
    private String id;
    private String content;

    public BannerMsg(String id, String content) {
        this.id = id;
        this.content = content;
    }
}
