/*
 * Holds one movie's display details, video size and play link, and moves between Android
 * components as a Parcel. Data enters three ways: the eleven-argument constructor, which leaves
 * embyPosterUrl and link empty; the copy constructor, which copies all thirteen fields; and the
 * Parcel constructor. Apart from copying and parcelling, link is set only through setLink.
 * writeToParcel and the Parcel constructor share one field order, so a new field must be added to
 * both at the same position, and to the copy constructor too.
 */
package com.belrivio.implayer.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Details of one movie (Xtream get_vod_info, or carried by a Plex item) and its play link.
 * A VodInfo made with the no-argument constructor stands for a failed request: id 0 and every
 * String empty. Parcelable so the player can show the details.
 */
public class VodInfo implements Parcelable {
    private int id;
    private String name = "";
    private String coverUrl = "";
    private String backdropUrl = "";
    private String embyPosterUrl = "";
    private String description = "";
    private String cast = "";
    private String genre = "";
    private String releaseDate = "";
    private String codec = "";
    /**
     * width and height are plain ints and stay 0 when the no-argument constructor is used.
     */
    private int width;
    private int height;
    private String link = "";

    public VodInfo() {
    }

    /**
     * Stores the given Strings as passed; a null argument replaces the empty default with null.
     */
    public VodInfo(int id, String name, String coverUrl, String backdropUrl, String description, String cast,
                   String genre, String releaseDate, String codec, int width, int height) {
        this.id = id;
        this.name = name;
        this.coverUrl = coverUrl;
        this.backdropUrl = backdropUrl;
        this.description = description;
        this.cast = cast;
        this.genre = genre;
        this.releaseDate = releaseDate;
        this.codec = codec;
        this.width = width;
        this.height = height;
    }

    /**
     * Copy used by VodItem's copy constructor, so two items never share one VodInfo.
     */
    public VodInfo(VodInfo other) {
        // Copies field by field; Strings are immutable, so the copy shares no mutable state with
        // the original.
        this.id = other.id;
        this.name = other.name;
        this.coverUrl = other.coverUrl;
        this.backdropUrl = other.backdropUrl;
        this.embyPosterUrl = other.embyPosterUrl;
        this.description = other.description;
        this.cast = other.cast;
        this.genre = other.genre;
        this.releaseDate = other.releaseDate;
        this.codec = other.codec;
        this.width = other.width;
        this.height = other.height;
        this.link = other.link;
    }

    /**
     * Reads in the writeToParcel order, with the two ints sitting between codec and link.
     */
    protected VodInfo(Parcel in) {
        id = in.readInt();
        name = in.readString();
        coverUrl = in.readString();
        backdropUrl = in.readString();
        embyPosterUrl = in.readString();
        description = in.readString();
        cast = in.readString();
        genre = in.readString();
        releaseDate = in.readString();
        codec = in.readString();
        width = in.readInt();
        height = in.readInt();
        link = in.readString();
    }

    /**
     * Android finds this static CREATOR by name to rebuild VodInfo objects and arrays from a
     * Parcel.
     */
    public static final Creator<VodInfo> CREATOR = new Creator<VodInfo>() {
        @Override
        public VodInfo createFromParcel(Parcel in) {
            return new VodInfo(in);
        }

        @Override
        public VodInfo[] newArray(int size) {
            return new VodInfo[size];
        }
    };

    @Override
    public int describeContents() {
        // 0 because no field is a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeString(coverUrl);
        dest.writeString(backdropUrl);
        dest.writeString(embyPosterUrl);
        dest.writeString(description);
        dest.writeString(cast);
        dest.writeString(genre);
        dest.writeString(releaseDate);
        dest.writeString(codec);
        dest.writeInt(width);
        dest.writeInt(height);
        dest.writeString(link);
    }

    /**
     * The movie id; 0 when unknown.
     */
    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    /**
     * Backdrop URL; empty when there is none.
     */
    public String getBackdropUrl() {
        return backdropUrl;
    }

    public String getEmbyPosterUrl() {
        return embyPosterUrl;
    }

    public String getDescription() {
        return description;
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

    public String getCodec() {
        return codec;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public String getLink() {
        return link;
    }

    /**
     * Changes only this instance; a VodInfo copied earlier keeps its old link.
     */
    public void setLink(String link) {
        this.link = link;
    }
}
