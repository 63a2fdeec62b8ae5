package com.om.mahalaxmi.namo;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;

/**
 * Keeps playlists, their tracks and background images in one SQLite file. Each public method opens
 * its own database handle and turns any exception into a log entry plus a default return value.
 */
public class DBHelper extends SQLiteOpenHelper
{
    private final String TAG = "DBHelper";
    Context ctx;

    DBHelper(Context context)
    {
        // Version 1 with an empty onUpgrade means a schema change needs a higher version here and
        // migration code there, or existing installs keep the old tables.
        super(context, Constants.PLAY_LIST_DB_NAME, null, Constants.PLAY_LIST_DB_VERSION);
        this.ctx = context;
    }

    /**
     * Create all the tables and databases
     */
    @Override
    public void onCreate(SQLiteDatabase db)
    {
        // A failure here is only logged, so the helper still counts the database as created and
        // later queries fail on missing tables.
        try
        {
            db.execSQL("create table IF NOT EXISTS Playlist(Id integer primary key autoincrement, Name text);");
            // Id here holds the Playlist.Id the track belongs to, not a row key, so one Id repeats
            // for every track in that playlist.
            db.execSQL("create table IF NOT EXISTS PlaylistInfo(Id integer, Name text, FileID integer, FileName text, Path text);");
            db.execSQL("create table IF NOT EXISTS BgImages(Id integer primary key autoincrement, FileID integer, Path text);");
        }
        catch (Exception e)
        {
            Log.e(TAG, "onCreate(): " + e.toString(), e);
        }
    }

    /**
     * Upgrade the database versions, write code for version change, if needed
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion)
    {

    }

    /**
     * Query all the Playlist name
     *
     * @return ArrayList of Playlist name
     */
    protected ArrayList<PlaylistInfo> getAllPlaylistName()
    {
        // Returns playlists sorted by name. On an empty table or any error the list is empty,
        // never null.
        ArrayList<PlaylistInfo> allPlayListNameAL = new ArrayList<>();
        Cursor cursor = null;
        try
        {
            SQLiteDatabase db = this.getReadableDatabase();
            cursor = db.rawQuery("select * from Playlist order by Name", null);
            //add all fields for contents
            if (cursor.moveToFirst())
            {
                do
                {
                    PlaylistInfo playlistInfo = new PlaylistInfo();
                    playlistInfo.id = cursor.getInt(cursor.getColumnIndexOrThrow("Id"));
                    playlistInfo.playListName = cursor.getString(cursor.getColumnIndexOrThrow("Name"));
                    // A playlist whose name equals the default playlist string gets id -1 instead
                    // of its stored row id, so callers can tell it apart. Without a context no row
                    // is marked this way.
                    if(ctx!=null)
                        if(playlistInfo.playListName.equals(ctx.getText(R.string.default_playlist_name).toString()))
                            playlistInfo.id=Constants.DEFAULT_PALY_LIST_INDEX;
                    allPlayListNameAL.add(playlistInfo);
                } while (cursor.moveToNext());  //Continue until all rows are read
            }
            db.close();
        }
        catch (Exception e)
        {
            Log.e(TAG, "getAllPlaylistName(): " + e.toString(), e);
        }
        finally
        {
            if (cursor != null)
            {
                try
                {
                    cursor.close();
                }
                catch (Exception ex)
                {
                }
            }
        }
        return allPlayListNameAL;
    }

    /**
     * Create a new playlist
     *
     * @param playlistName new Playlist name
     * @return new createdPlaylist ID
     */
    protected long insertPlaylistName(String playlistName)
    {
        // -1 comes back both when the insert fails and when an exception is caught. Duplicate
        // names are not rejected here, so callers check isPlaylistAlreadyExist first.
        long rowID = -1;
        try
        {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues contentValues = new ContentValues();
            contentValues.put("Name", playlistName);
            rowID = db.insert("Playlist", null, contentValues);
            db.close();
        }
        catch (Exception e)
        {
            Log.e(TAG, "insertPlaylistName(): " + e.toString(), e);
        }
        return rowID;
    }

    /**
     * Checker function to check the playlist name is currently available in DB or not
     *
     * @param playlistName playlist name to check
     * @return boolean value false means not available name in list
     */
    protected boolean isPlaylistAlreadyExist(String playlistName)
    {
        Cursor cursor = null;
        // Name matching is done by SQLite's = on text, so it is exact and case sensitive for
        // ASCII.
        boolean isPlaylistExist = false;
        try
        {
            SQLiteDatabase db = this.getReadableDatabase();
            cursor = db.rawQuery("select * from Playlist where Name=?", new String[]{playlistName});
            if (cursor.moveToFirst())//check the cursor has a matching row
            {
                isPlaylistExist = true;
            }
            db.close();
        }
        catch (Exception e)
        {
            Log.e(TAG, "isPlaylistAlreadyExist(): " + e.toString(), e);
        }
        finally
        {
            if (cursor != null) ///close cursor if it was opened
            {
                try
                {
                    cursor.close();
                }
                catch (Exception e)
                {
                }
            }

        }
        return isPlaylistExist;
    }

    /**
     * Insert the playlist info
     *
     * @param playlistID      playlist id
     * @param audioID         DBID of the audio in all audio table
     * @param audioFileName   audio file name to display
     * @param audioFilelookup relative path for audio file
     * @return current inserted row number
     */
    protected long insertPlaylistInfo(long playlistID, int audioID, String audioFileName, String audioFilelookup)
    {
        // No check is made that playlistID exists in Playlist, and adding the same audio twice
        // stores two rows.
        long rowID = -1;
        try
        {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues contentValues = new ContentValues();
            contentValues.put("Id", playlistID);
            contentValues.put("FileID", audioID);
            contentValues.put("FileName", audioFileName);
            contentValues.put("Path", audioFilelookup);
            rowID = db.insert("PlaylistInfo", null, contentValues);
            db.close();
        }
        catch (Exception e)
        {
            Log.e(TAG, "insertPlaylistInfo(): " + e.toString(), e);
        }
        return rowID;
    }

    /**
     * query the current Playlist name
     *
     * @param playlistID playlist id
     * @return playlist name
     */
    protected String getPlaylistName(long playlistID)
    {
        // Returns an empty string both when no playlist has this id and when the query fails.
        String playlistName = "";
        Cursor cursor = null;
        try
        {
            SQLiteDatabase db = this.getReadableDatabase();
            cursor = db.rawQuery("Select Name from Playlist where Id=?", new String[]{playlistID + ""});
            if (cursor.moveToFirst()) //check the cursor is having contents
            {
                playlistName = cursor.getString(cursor.getColumnIndexOrThrow("Name"));
            }
            db.close();
        }
        catch (Exception e)
        {
            Log.e(TAG, "getPlaylistName(): " + e, e);
        }
        finally
        {
            if (cursor != null) ///close if cursor is not null
            {
                try
                {
                    cursor.close();
                }
                catch (Exception e)
                {
                }
            }
        }
        return playlistName;
    }

    /**
     * This will return the perticular playlist all Audio id
     *
     * @param playlistID playlist id
     * @return all available audio id in existing Audio table
     */
    protected int[] getAllAudioSystemIDs(long playlistID)
    {
        // Returns null if the query throws, and an empty array for a playlist with no tracks, so
        // callers must handle both.
        int[] audioIDs = null;
        Cursor cursor = null;
        try
        {
            SQLiteDatabase db = this.getReadableDatabase();
            cursor = db.rawQuery("select * from PlaylistInfo where Id=?", new String[]{playlistID + ""});
            // The array is sized from getCount before iterating, so i can never run past the end.
            int totalRows = cursor.getCount(); //Get total count from cursor
            audioIDs = new int[totalRows];//create array for this total count
            int i = 0;
            if (cursor.moveToFirst())
            {
                do
                {
                    audioIDs[i++] = cursor.getInt(cursor.getColumnIndexOrThrow("FileID"));
                } while (cursor.moveToNext());
            }
            db.close();
        }
        catch (Exception e)
        {
            Log.e(TAG, "getAllAudioSystemIDs(): " + e.toString(), e);
        }
        finally
        {
            if (cursor != null)
            {
                try
                {
                    cursor.close();
                }
                catch (Exception e)
                {
                }
            }
        }
        return audioIDs;
    }

    /**
     * This will return the all inforamtion of this perticular playlist
     *
     * @param playlistID   playlist id
     * @param playlistName playlist name
     * @return array of all file info
     */
    protected ArrayList<AartiInfo> getPlaylistFileInfo(long playlistID, String playlistName)
    {
        // Every entry gets the given name as its description and is marked as not from the default
        // playlist. Rows come sorted by file name.
        ArrayList<AartiInfo> playListInfoAL = new ArrayList<>();
        Cursor cursor = null;
        try
        {
            SQLiteDatabase db = this.getReadableDatabase();
            cursor = db.rawQuery("select * from PlaylistInfo where Id=? order by FileName", new String[]{playlistID + ""});
            if (cursor.moveToFirst())
            {
                do
                {
                    AartiInfo playListInfo = new AartiInfo();
                    playListInfo.id = cursor.getInt(cursor.getColumnIndexOrThrow("FileID"));
                    playListInfo.title = cursor.getString(cursor.getColumnIndexOrThrow("FileName"));
                    playListInfo.audioFile = cursor.getString(cursor.getColumnIndexOrThrow("Path"));
                    playListInfo.description = playlistName;
                    playListInfo.isDefaultPlaylist=false;

                    playListInfoAL.add(playListInfo);
                } while (cursor.moveToNext());
            }
            db.close();
        }
        catch (Exception e)
        {
            Log.e(TAG, "getPlaylistFileInfo(): " + e.toString(), e);
        }
        finally
        {
            if (cursor != null)
            {
                try
                {
                    cursor.close();
                }
                catch (Exception e)
                {
                }
            }
        }
        return playListInfoAL;
    }

    /**
     * Delete the playlist according to ID
     *
     * @param playlistID playlist id to delete
     */
    protected int deletePlaylist(long playlistID)
    {
        // Only the Playlist row is removed. Its PlaylistInfo rows, which share the same Id, stay
        // in the table.
        int deletedCount = 0;
        SQLiteDatabase db = null;
        try
        {
            db = this.getWritableDatabase();
            deletedCount = db.delete("Playlist", "Id=?", new String[]{playlistID + ""});
        }
        catch (Exception e)
        {
            Log.e(TAG, "deletePlaylist(): " + e.toString(), e);
        }
        return deletedCount;
    }

    /**
     * Delete song from existing playlist according to file id
     *
     * @param playlistID playlist id to delete the song from
     * @param audioFileID audio file id
     */
    protected int deleteSong(long playlistID, int audioFileID)
    {
        int deletedCount = 0;
        SQLiteDatabase db = null;
        try
        {
            db = this.getWritableDatabase();
            deletedCount = db.delete("PlaylistInfo", "Id=? and FileID=?", new String[]{playlistID + "", audioFileID + ""});
        }
        catch (Exception e)
        {
            Log.e(TAG, "deleteSong(): " + e.toString(), e);
        }
        return deletedCount;
    }

    /**
     * Stores one background image entry. Failures are only logged, and the same file can be added
     * more than once.
     */
    protected void addBackgroundImage(GalleryInfo galleryInfo)
    {
        SQLiteDatabase db = null;
        try
        {
            db = this.getWritableDatabase();
            ContentValues contentValues = new ContentValues();
            contentValues.put("FileID", galleryInfo.fileID);
            contentValues.put("Path", galleryInfo.filePath);
            db.insert("BgImages", null, contentValues);
            db.close();
        }
        catch (Exception e)
        {
            Log.e(TAG, "addBackgroundImage(): " + e.toString(), e);
        }
    }

    /**
     * Returns all stored background images in table order, or an empty list on error. isSelected
     * is never read from the database and stays false.
     */
    protected ArrayList<GalleryInfo> getBackgroundImages()
    {
        ArrayList<GalleryInfo> galleryInfoAL = new ArrayList<>();
        Cursor cursor = null;
        try
        {
            SQLiteDatabase db = this.getReadableDatabase();
            cursor = db.rawQuery("select * from BgImages", null);
            if (cursor.moveToFirst())
            {
                do
                {
                    GalleryInfo galleryInfo = new GalleryInfo();
                    galleryInfo.fileID = cursor.getInt(cursor.getColumnIndexOrThrow("FileID"));
                    galleryInfo.filePath = cursor.getString(cursor.getColumnIndexOrThrow("Path"));
                    galleryInfoAL.add(galleryInfo);
                } while (cursor.moveToNext());
            }
            db.close();
        }
        catch (Exception e)
        {
            Log.e(TAG, "getBackgroundImages(): " + e.toString(), e);
        }
        finally
        {
            if (cursor != null)
            {
                try
                {
                    cursor.close();
                }
                catch (Exception e)
                {
                }
            }
        }
        return galleryInfoAL;
    }

    /**
     * Clears the whole BgImages table and returns how many rows were removed, or 0 on error.
     */
    protected int deleteAllBGImages()
    {
        int deletedCount = 0;
        SQLiteDatabase db = null;
        try
        {
            db = this.getWritableDatabase();
            deletedCount = db.delete("BgImages", null, null);
        }
        catch (Exception e)
        {
            Log.e(TAG, "deleteAllBGImages(): " + e.toString(), e);
        }
        return deletedCount;
    }
}
