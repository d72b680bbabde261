package com.belrivio.implayer.models;

import java.util.Comparator;
import java.util.function.Function;
import java.util.function.ToLongFunction;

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
        this(other.id, other.name, other.iconUrl, other.rating, other.added, other.categoryId, other.categoryName,
                other.extension, new VodInfo(other.info));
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
        return sortOrder(mode, item -> item.name, item -> item.rating, item -> item.added);
    }

    /**
     * The sort orders of VodItem and SeriesData: 0 name A to Z, 1 name Z to A, 2 rating high to
     * low (a rating that is not a number sorts as 0), 3 newest first; any other mode as 0.
     */
    static <T> Comparator<T> sortOrder(int mode, Function<T, String> name, Function<T, String> rating, ToLongFunction<T> newest) {
        switch (mode) {
            case 1:
                return (a, b) -> name.apply(b).compareToIgnoreCase(name.apply(a));
            case 2:
                return (a, b) -> Double.compare(ratingValue(rating.apply(b)), ratingValue(rating.apply(a)));
            case 3:
                return (a, b) -> Long.compare(newest.applyAsLong(b), newest.applyAsLong(a));
            default:
                return (a, b) -> name.apply(a).compareToIgnoreCase(name.apply(b));
        }
    }

    private static double ratingValue(String rating) {
        try {
            return Double.parseDouble(rating.trim());
        } catch (Exception e) {
            return 0;
        }
    }
}
