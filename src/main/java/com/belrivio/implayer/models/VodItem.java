package com.belrivio.implayer.models;

import java.util.Comparator;

/**
 * One movie of the VOD list (Xtream get_vod_streams or a Plex movie). Plex items carry their
 * details and play link in getInfo(); Xtream items carry an empty VodInfo.
 */
public class VodItem {
    private int id;
    private String name = "";
    private String iconUrl = "";
    private String rating = "";
    private long added;
    private String categoryId = "";
    private String categoryName = "";
    private String extension = "";
    private VodInfo info = new VodInfo();

    public VodItem(int id, String name, String iconUrl, String rating, long added, String categoryId,
                   String categoryName, String extension, VodInfo info) {
        this.id = id;
        this.name = name;
        this.iconUrl = iconUrl;
        this.rating = rating;
        this.added = added;
        this.categoryId = categoryId;
        this.categoryName = categoryName;
        this.extension = extension;
        this.info = info;
    }

    /**
     * Copy for the "ALL" list. The VodInfo is copied too, so renaming or changing the copy
     * leaves the original as it was.
     */
    public VodItem(VodItem other) {
        this.id = other.id;
        this.name = other.name;
        this.iconUrl = other.iconUrl;
        this.rating = other.rating;
        this.added = other.added;
        this.categoryId = other.categoryId;
        this.categoryName = other.categoryName;
        this.extension = other.extension;
        this.info = new VodInfo(other.info);
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getExtension() {
        return extension;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    public VodInfo getInfo() {
        return info;
    }

    /**
     * Sort order: 0 name A to Z, 1 name Z to A, 2 rating high to low, 3 most recently added
     * first. Any other mode sorts as 0.
     */
    public Comparator<VodItem> getComparator(int mode) {
        switch (mode) {
            case 1:
                return (a, b) -> b.name.compareToIgnoreCase(a.name);
            case 2:
                return (a, b) -> Double.compare(ratingValue(b.rating), ratingValue(a.rating));
            case 3:
                return (a, b) -> Long.compare(b.added, a.added);
            default:
                return (a, b) -> a.name.compareToIgnoreCase(b.name);
        }
    }

    // A rating that is not a number sorts as 0.
    private static double ratingValue(String rating) {
        try {
            return Double.parseDouble(rating.trim());
        } catch (Exception e) {
            return 0;
        }
    }
}
