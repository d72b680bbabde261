/*
 * Holds one episode's identity, season and numbering plus an optional direct URL, and moves
 * between Android components as a Parcel. writeToParcel and the Parcel constructor handle the
 * seven fields in the same order, so a field added to one must be added to the other at the same
 * place.
 */
package com.belrivio.implayer.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One episode of a series. Xtream episodes play from {@code <base>series/<user>/<pass>/<id>.<ext>};
 * Plex episodes (and Xtream ones with a direct source) carry the full URL in getDirectUrl().
 * Parcelable so the player can receive the episode list.
 */
public class Episode implements Parcelable {
    private String id = "";
    private String extension = "";
    private int season;
    private String seasonName = "";
    private String title = "";
    private int episodeNumber;
    private String directUrl = "";

    public Episode(String id, String extension, int season, String seasonName, String title, int episodeNumber, String directUrl) {
        this.id = id;
        this.extension = extension;
        this.season = season;
        this.seasonName = seasonName;
        this.title = title;
        this.episodeNumber = episodeNumber;
        this.directUrl = directUrl;
    }

    /**
     * A String written as null comes back null, so the empty-string defaults do not hold after a
     * null is passed to the public constructor.
     */
    protected Episode(Parcel in) {
        id = in.readString();
        extension = in.readString();
        season = in.readInt();
        seasonName = in.readString();
        title = in.readString();
        episodeNumber = in.readInt();
        directUrl = in.readString();
    }

    /**
     * Android looks up this static CREATOR field by name to rebuild Episode objects and arrays
     * from a Parcel.
     */
    public static final Creator<Episode> CREATOR = new Creator<Episode>() {
        @Override
        public Episode createFromParcel(Parcel in) {
            return new Episode(in);
        }

        @Override
        public Episode[] newArray(int size) {
            return new Episode[size];
        }
    };

    /**
     * Returns 0 because no field is a file descriptor.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(extension);
        dest.writeInt(season);
        dest.writeString(seasonName);
        dest.writeString(title);
        dest.writeInt(episodeNumber);
        dest.writeString(directUrl);
    }

    public String getId() {
        return id;
    }

    public String getExtension() {
        return extension;
    }

    public String getDirectUrl() {
        return directUrl;
    }

    /**
     * The season's name, empty when the server gives none.
     */
    public String getSeasonName() {
        return seasonName;
    }

    public int getSeason() {
        return season;
    }

    public String getTitle() {
        return title;
    }

    public int getEpisodeNumber() {
        return episodeNumber;
    }
}
