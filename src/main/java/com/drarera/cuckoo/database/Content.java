/*
 * Holds one article: title, HTML intro and full text, category id, date, image URL, permalink and
 * integer counters and flags. ContentListAdapter reads the title, both texts, the category id, the
 * date and the image URL to build a row. The date is kept as a string of epoch seconds, which the
 * adapter turns into milliseconds by appending three zeros. Every field has a plain getter and
 * setter with no checks.
 */
package com.drarera.cuckoo.database;

public class Content {


    private int id;
    private String title;
    /**
     * HTML; the list shows it as plain text and uses the full text only when this is null.
     */
    private String introText;
    private String fullText;
    /**
     * 0 means no category, and ContentListAdapter shows its uncategorised label.
     */
    private int categoryId;
    private String permalink;
    /**
     * A null or empty value makes the list row show only the logo.
     */
    private String imageUrl;
    /**
     * Epoch seconds as a string; text that is not a number after "000" is appended is shown as the
     * epoch date.
     */
    private String date;
    private int views;
    private int featured;
    private int favorite;

    public Content() {
    }

    /**
     * Parameter order differs from field order: date comes before featured, favorite and views,
     * and the two URLs come last with the permalink first.
     */
    public Content(int id, String title, String introText, String fullText, int categoryId, String date, int featured, int favorite, int views, String permalink, String imageUrl) {
        this.id = id;
        this.title = title;
        this.introText = introText;
        this.fullText = fullText;
        this.categoryId = categoryId;
        this.date = date;
        this.featured = featured;
        this.favorite = favorite;
        this.views = views;
        this.permalink = permalink;
        this.imageUrl = imageUrl;
    }

    public String getIntroText() {
        return introText;
    }

    public int getFavorite() {
        return favorite;
    }

    public void setFavorite(int favorite) {
        this.favorite = favorite;
    }

    public void setIntroText(String introText) {
        this.introText = introText;
    }

    public int getFeatured() {
        return featured;
    }

    public void setFeatured(int featured) {
        this.featured = featured;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setFullText(String fullText) {
        this.fullText = fullText;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setCategoryId(int categoryId) {
        this.categoryId = categoryId;
    }

    public void setViews(int views) {
        this.views = views;
    }

    public void setPermalink(String permalink) {
        this.permalink = permalink;
    }

    public String getTitle() {
        return title;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getFullText() {
        return fullText;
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

    public String getPermalink() {
        return permalink;
    }


}
