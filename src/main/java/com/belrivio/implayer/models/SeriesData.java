/*
 * Holds one series' listing fields, from id and name through artwork URLs, Plex path and category
 * to modification time, and feeds sorting and the player. The public constructor takes every field
 * except embyPosterUrl, which only the copy constructor or a Parcel can fill, so it stays empty on
 * freshly built items. writeToParcel and the Parcel constructor share one field order, with
 * embyPosterUrl between image and extension. getComparator passes the three sort keys to the
 * shared VodItem.sortOrder helper.
 */
package com.belrivio.implayer.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Comparator;

/**
 * One TV series of the series list (Xtream get_series or a Plex show). Parcelable so the player
 * can show its details.
 */
public class SeriesData implements Parcelable {
    private int id;
    private String name = "";
    private String plot = "";
    private String cast = "";
    private String genre = "";
    private String releaseDate = "";
    /**
     * rating is kept as a String and passed to the sort helper as such for mode 2.
     */
    private String rating = "";
    private String cover = "";
    private String image = "";
    private String embyPosterUrl = "";
    private String extension = "";
    private String path = "";
    private String categoryId = "";
    private String categoryName = "";
    private long lastModified;

    public SeriesData(int id, String name, String plot, String cast, String genre, String releaseDate, String rating,
                      String cover, String image, String extension, String path, String categoryId, String categoryName,
                      long lastModified) {
        this.id = id;
        this.name = name;
        this.plot = plot;
        this.cast = cast;
        this.genre = genre;
        this.releaseDate = releaseDate;
        this.rating = rating;
        this.cover = cover;
        this.image = image;
        this.extension = extension;
        this.path = path;
        this.categoryId = categoryId;
        this.categoryName = categoryName;
        this.lastModified = lastModified;
    }

    /**
     * Copy for the "ALL" list. Every field is a String or a number, so the copy shares nothing
     * mutable with the original.
     */
    public SeriesData(SeriesData other) {
        this(other.id, other.name, other.plot, other.cast, other.genre, other.releaseDate, other.rating, other.cover,
                other.image, other.extension, other.path, other.categoryId, other.categoryName, other.lastModified);
        // The chained constructor has no embyPosterUrl parameter, so it is copied here; without
        // this line every copy in the ALL list would lose its poster.
        this.embyPosterUrl = other.embyPosterUrl;
    }

    /**
     * Reads the fifteen fields in the order writeToParcel writes them; reordering either side
     * shifts every later value.
     */
    protected SeriesData(Parcel in) {
        id = in.readInt();
        name = in.readString();
        plot = in.readString();
        cast = in.readString();
        genre = in.readString();
        releaseDate = in.readString();
        rating = in.readString();
        cover = in.readString();
        image = in.readString();
        embyPosterUrl = in.readString();
        extension = in.readString();
        path = in.readString();
        categoryId = in.readString();
        categoryName = in.readString();
        lastModified = in.readLong();
    }

    /**
     * Android finds this static CREATOR by name to rebuild SeriesData objects and arrays from a
     * Parcel.
     */
    public static final Creator<SeriesData> CREATOR = new Creator<SeriesData>() {
        @Override
        public SeriesData createFromParcel(Parcel in) {
            return new SeriesData(in);
        }

        @Override
        public SeriesData[] newArray(int size) {
            return new SeriesData[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeString(plot);
        dest.writeString(cast);
        dest.writeString(genre);
        dest.writeString(releaseDate);
        dest.writeString(rating);
        dest.writeString(cover);
        dest.writeString(image);
        dest.writeString(embyPosterUrl);
        dest.writeString(extension);
        dest.writeString(path);
        dest.writeString(categoryId);
        dest.writeString(categoryName);
        // lastModified is the only long and goes last, matching readLong at the end of the Parcel
        // constructor.
        dest.writeLong(lastModified);
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPlot() {
        return plot;
    }

    public String getCast() {
        return cast;
    }

    public String getGenre() {
        return genre;
    }

    public String getReleaseDate() {
        return releaseDate;
    }

    public String getRating() {
        return rating;
    }

    /**
     * Poster URL.
     */
    public String getCover() {
        return cover;
    }

    /**
     * Backdrop URL.
     */
    public String getImage() {
        return image;
    }

    public String getEmbyPosterUrl() {
        return embyPosterUrl;
    }

    public String getExtension() {
        return extension;
    }

    /**
     * Plex metadata path listing every episode; empty for Xtream series.
     */
    public String getPath() {
        return path;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public String getCategoryName() {
        return categoryName;
    }

    /**
     * categoryName is the only category field with a setter; categoryId stays as built.
     */
    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    /**
     * Nothing reads the group name, so it is not kept.
     */
    public void setGroupName(String groupName) {
    }

    /**
     * Sort order: 0 name A to Z, 1 name Z to A, 2 rating high to low, 3 last modified newest
     * first. Any other mode sorts as 0.
     */
    public Comparator<SeriesData> getComparator(int mode) {
        // The lambdas read the fields of the objects being compared, not of this instance, so the
        // comparator does not depend on which SeriesData it was requested from.
        return VodItem.sortOrder(mode, series -> series.name, series -> series.rating, series -> series.lastModified);
    }
}
