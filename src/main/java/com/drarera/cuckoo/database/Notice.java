/*
 * Holds a notice's id, title, body, date and summary with plain getters and setters, matching
 * NewsItem field for field but as a separate type, so NewsListAdapter cannot take it directly.
 */
package com.drarera.cuckoo.database;

public class Notice {

    private int id;
    private String title;
    private String body;
    private String date;
    private String summary;


    public Notice() {
    }


    public Notice(int id, String title, String body, String date, String summary) {
        this.id = id;
        this.title = title;
        this.body = body;
        this.date = date;
        this.summary = summary;
    }

    public int getId() {
        return id;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getBody() {
        return body;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getDate() {
        return date;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public String getSummary() {
        return summary;
    }
}
