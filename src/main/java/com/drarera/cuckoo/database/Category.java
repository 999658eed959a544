/*
 * Holds a category's id, name, parent id and color string, with plain getters and setters.
 */
package com.drarera.cuckoo.database;

public class Category {


    private int id;
    /**
     * ContentListAdapter shows this name only when it is neither null nor empty.
     */
    private String name;
    private int parentId;
    private String color;

    public Category() {
    }

    public Category(int id, String name, int parentId, String color) {

        this.id = id;
        this.name = name;
        this.parentId = parentId;
        this.color = color;

    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getParentId() {
        return parentId;
    }

    public void setParentId(int parentId) {
        this.parentId = parentId;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

}
