package com.drarera.cuckoo.database;

/**
 * Shown by ContentListAdapter. A categoryId of 0 means no category. date holds epoch seconds as
 * text, because the adapter appends "000" before parsing.
 */
public class Content {


    private int id;
    private String title;
    private String body;
    private String summary;
    private int categoryId;
    private String thumbnailUrl;
    private String imageUrl;
    private String date;
    private int views;
    private int flags;
    private int position;

    public Content() {
    }

    /**
     * Parameter order differs from field order: date comes before flags, position and views, and
     * the two URLs come last with the thumbnail first.
     */
    public Content(int id, String title, String body, String summary, int categoryId, String date, int flags, int position, int views, String thumbnailUrl, String imageUrl) {
        this.id = id;
        this.title = title;
        this.body = body;
        this.summary = summary;
        this.categoryId = categoryId;
        this.date = date;
        this.flags = flags;
        this.position = position;
        this.views = views;
        this.thumbnailUrl = thumbnailUrl;
        this.imageUrl = imageUrl;
    }

    public String getBody() {
        return body;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public int getFlags() {
        return flags;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public void setTitle(String tvname) {
        this.title = tvname;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public int getId() {
        return id;
    }

    public void setId(int cVId) {
        this.id = cVId;
    }

    /**
     * When this is null or empty, ContentListAdapter shows the logo instead of fetching an image.
     */
    public String getImageUrl() {
        return imageUrl;
    }

    public void setDate(String contentDate) {
        this.date = contentDate;
    }

    public void setCategoryId(int contentCategory) {
        this.categoryId = contentCategory;
    }

    public void setViews(int views) {
        this.views = views;
    }

    public void setThumbnailUrl(String tvicon) {
        this.thumbnailUrl = tvicon;
    }

    public String getTitle() {
        return title;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getSummary() {
        return summary;
    }

    public int getCategoryId() {
        return categoryId;
    }

    public String getDate() {
        return date;
    }

    public int getViews() {
        return views;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }


}
