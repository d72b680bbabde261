package com.belrivio.implayer.models;

/**
 * A VOD or series category (Xtream) or a library section (Plex). Items and series are grouped
 * by comparing their category id with getId().
 */
public class Category {
    private String id = "";
    private String name = "";

    public Category(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
