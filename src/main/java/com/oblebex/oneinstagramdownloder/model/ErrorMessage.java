package com.oblebex.oneinstagramdownloder.model;

/**
 * One entry written to the Firebase database: when it happened, the link (or the idea text) and,
 * for failed downloads, the post id. The database stores it through its getters.
 */
public class ErrorMessage {

    private final String date;
    private final String url;
    private final String id;

    /**
     * date and id may be null: the date when formatting failed, the id for links that gave no id
     * and for ideas.
     */
    public ErrorMessage(String date, String url, String id) {
        this.date = date;
        this.url = url;
        this.id = id;
    }

    public String getDate() {
        return date;
    }

    public String getUrl() {
        return url;
    }

    public String getId() {
        return id;
    }
}
