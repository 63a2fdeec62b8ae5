/*
 * Holds a playlist's database id, name and file entries, and can be passed between components as a
 * Parcelable. writeToParcel and the Parcel constructor must read and write the same fields in the
 * same order: id, then name, then the typed file list. The nested PlayListFileInfo follows the
 * same rule, writing name and then path. Each CREATOR rebuilds its object through the Parcel
 * constructor.
 */
package com.om.mahalaxmi.namo;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 *
 * Class is used to define/initialize playlist information objects.
 * These Objects used to display playlist information on screen related to playlist.
 */
public class PlaylistInfo implements Parcelable{
    protected long id;
    protected String playListName;
    /**
     * Starts empty; the Parcel constructor replaces it with the list read from the parcel.
     */
    protected ArrayList<PlayListFileInfo> playlistFiles = new ArrayList<>();

    public PlaylistInfo() {
    }

    public PlaylistInfo(Parcel source) {
        id = source.readLong();
        playListName = source.readString();
        playlistFiles = source.createTypedArrayList(PlayListFileInfo.CREATOR);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(playListName);
        // writeTypedList writes each element through its own writeToParcel, and
        // createTypedArrayList rebuilds them with PlayListFileInfo.CREATOR.
        dest.writeTypedList(playlistFiles);
    }

    /**
     * Android looks up the CREATOR field by name to unparcel this type.
     */
    public static Creator<PlaylistInfo> CREATOR = new Creator<PlaylistInfo>() {
        @Override
        public PlaylistInfo createFromParcel(Parcel source) {
            return new PlaylistInfo(source);
        }

        @Override
        public PlaylistInfo[] newArray(int size) {
            return new PlaylistInfo[size];
        }
    };

    static class PlayListFileInfo implements Parcelable {
        String name, path;

        PlayListFileInfo() {
        }

        /**
         * Reads name and then path, the same order that writeToParcel writes them.
         */
        PlayListFileInfo(Parcel source) {
            name = source.readString();
            path = source.readString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(name);
            dest.writeString(path);
        }

        public static Creator<PlayListFileInfo> CREATOR = new Creator<PlayListFileInfo>() {
            @Override
            public PlayListFileInfo createFromParcel(Parcel source) {
                return new PlayListFileInfo(source);
            }

            @Override
            public PlayListFileInfo[] newArray(int size) {
                return new PlayListFileInfo[size];
            }
        };
    }
}
