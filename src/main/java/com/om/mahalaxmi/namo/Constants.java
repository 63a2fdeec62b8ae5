/*
 * Holds the app-wide keys and values shared between classes: preference key names, SQLite table
 * and column names with their create statements, fragment tags, bundle keys, JSON field names,
 * request codes, repeat modes, sentinel ids, notification actions, and the blob file names and
 * content types. Only static constants are declared, so nothing here keeps state.
 */
package com.om.mahalaxmi.namo;

public class Constants {

	/**
	 * This is the Android API level for Marshmallow, kept as a plain int.
	 */
	static final int MARSHMALLOW_API_LEVEL = 23;

	static final String SN_BLOB_ID = "BlobId";
	static final String SN_BLOB_FILE_PATH = "BlobFilePath";
	static final String SN_BLOB_CONTENT_TYPE = "BlobContentType";
	static final String IS_FROM_NOTIFICATION = "IsFromNotification";
	static final String SN_IS_DEFAULT_PLAYLIST_SAVED = "IsDefaulyPlaylistSaved";
	static final String SN_IS_GCM_REG_ID_SENT_TO_SERVER = "IsGcmRegIDSentToServer";
	static final String SN_IS_PLAY_ALL = "IsPlayAll";
    static final String SN_IS_PHONE_PERMISSION_REQUEST_COMPLETED = "IsPhonePermissionRequestCompleted";
	static final String SN_IS_STORAGE_PERMISSION_REQUEST_COMPLETED = "IsStoragePermissionRequestCompleted";

	static final String PREFRENCE_FILE_NAME = "com.innate.devotionalappbg.Preferences";

	static final String AUTO_ID = "Id";

	static final String PLAY_LIST_NAME_COLUMN_NAME = "Name";

	static final String PLAY_LIST_FILE_ID_COLUMN_NAME = "FileID";

	static final String PLAY_LIST_FILE_NAME_COLUMN_NAME = "FileName";

	static final String PLAY_LIST_FILE_PATH_COLUMN_NAME = "Path";

	static final int PLAY_LIST_DB_VERSION = 1;

	static final String PLAY_LIST_DB_NAME = "playlist.db";

	static final String BACKGROUND_IMAGES_TABLE_NAME = "BgImages";

	static final String PLAY_LIST_TABLE_NAME = "Playlist";
	
	static final String PLAY_LIST_INFO_TABLE_NAME = "PlaylistInfo";

	/**
	 * Resolves to "create table IF NOT EXISTS BgImages(Id integer primary key autoincrement,
	 * FileID integer, Path text);", so running it against an existing database does nothing.
	 */
	static final String BACKGROUND_IMAGES_CREATE_TABLE = "create table IF NOT EXISTS "
			+ BACKGROUND_IMAGES_TABLE_NAME + "(" + AUTO_ID
			+ " integer primary key autoincrement, "
			+ PLAY_LIST_FILE_ID_COLUMN_NAME + " integer, "
			+ PLAY_LIST_FILE_PATH_COLUMN_NAME + " text);";

	/**
	 * Resolves to "create table IF NOT EXISTS Playlist(Id integer primary key autoincrement, Name
	 * text);".
	 */
	static final String PLAY_LIST_CREATE_TABLE = "create table IF NOT EXISTS "
			+ PLAY_LIST_TABLE_NAME + "(" + AUTO_ID
			+ " integer primary key autoincrement, "
			+ PLAY_LIST_NAME_COLUMN_NAME + " text);";

	/**
	 * Here Id is a plain integer rather than a key, so many rows may share one Id. Each row
	 * repeats the playlist Name alongside one file's ID, name and path.
	 */
	static final String PLAY_LIST_INFO_CREATE_TABLE = "create table IF NOT EXISTS "
			+ PLAY_LIST_INFO_TABLE_NAME + "(" + AUTO_ID
			+ " integer, " + PLAY_LIST_NAME_COLUMN_NAME + " text, "
			+ PLAY_LIST_FILE_ID_COLUMN_NAME + " integer, "
			+ PLAY_LIST_FILE_NAME_COLUMN_NAME + " text, "
			+ PLAY_LIST_FILE_PATH_COLUMN_NAME + " text);";

	static final String PLAY_FRAGMENT = "PlayFragment";
	
	static final String PLAY_LIST_FRAGMENT = "PlaylistFragment";
	
	static final String SONGS_LISTING_FRAGMENT = "SongsListingFragment";
	
	static final String MULTI_SELECT_AUDIO_FILES_FRAGMENT = "MultiSelectAudioFilesFragment";

	static final String CUSTOM_GALLERY_FRAGMENT = "CustomGalleryFragment";

	static final String SELETED_PLAYLIST_ITEM_INDEX = "SelectedPlayListItemIndex";

	static final String SELETED_PLAYLIST_ITEM_NAME = "SelectedPlayListItemName";

	static final String SELETED_LIST_ITEM_INDEX = "SelectedListItemIndex";

	static final String OLD_SELETED_LIST_ITEM_INDEX = "OldSelectedListItemIndex";

	static final String DRAWABLE_RESOURCE_FOLDER = "drawable";

	static final String RAW_RESOURCE_FOLDER = "raw";

	/**
	 * The two request codes differ (112 for storage, 111 for phone) so that their permission
	 * results can be told apart.
	 */
	static final int REQUEST_CODE_FOR_ACCESS_STORAGE_PERMISSION = 112;

	static final int REQUEST_CODE_FOR_PHONE_PERMISSION = 111;

	/**
	 * These are the Android API levels for Honeycomb (11) and Lollipop (21).
	 */
	static final int HONEYCOMB = 11;

	static final int LOLLIPOP = 21;

	/**
	 * These negative markers fall outside any zero-based list position.
	 */
	static final int NO_MORE_AARTI = -1;

	static final String SN_REPEAT_OPTION = "RepeatOption";

	/**
	 * The repeat modes are distinct ints: 1 means off, 2 means single and 3 means all.
	 */
	static final int REPEAT_SINGLE = 2;

	static final int REPEAT_ALL = 3;

	static final int REPEAT_OFF = 1;

	static final int DEFAULT_PALY_LIST_INDEX = -1;

	static final int PLAY_ALL_AARTI = -15278;

	static final String NOTIFICATION_PAUSE_INTENT = "com.innate.devotionalappbg.ACTION_PAUSE";
	static final String NOTIFICATION_CLOSE_INTENT = "com.innate.devotionalappbg.ACTION_CLOSE";
	static final int NOTIFICATION_ID = 124;

	/**
	 * These are the field names of the JSON content list.
	 */
	static final String AARTI_INFO_LIST_JSON_TAG = "list";
	static final String AARTI_INFO_TITLE_JSON_TAG = "title";
	static final String AARTI_INFO_AUDIO_FILE_JSON_TAG = "audio_file";
	static final String AARTI_INFO_ICON_JSON_TAG = "icon";
	static final String AARTI_INFO_DESCRIPTION_JSON_TAG = "description";
	static final String AARTI_INFO_BG_IMAGES_JSON_TAG = "bg_images";
	
	static final String NOTIFICATION_TITLE_TAG = "title";
	static final String NOTIFICATION_DESCRIPTION_TAG = "description";
	/**
	 * "action_value" is the payload field, while NOTIFICATION_CLICK_URL_BUNDLE_TAG is the intent
	 * extra that BlobContentScreen reads. A non-empty value there marks that screen as opened from
	 * a notification.
	 */
	static final String NOTIFICATION_CLICK_URL_TAG = "action_value";
	static final String NOTIFICATION_CLICK_URL_BUNDLE_TAG = "NotificationClickURL";
	
	static final String AARTI_INFO_FILE_NAME = "Info.json";

	/**
	 * BlobContentScreen uses this name for every "image/" type, whatever the real format.
	 */
	protected static final String BLOB_IMAGE_FILE_NAME = "BlobImage.png";
	protected static final String BLOB_HTML_FILE_NAME = "BlobHtml.html";
	
	/**
	 * The image type is matched as a prefix, so "image/jpeg" and "image/png" both qualify. The
	 * HTML type must equal the lower-cased content type exactly.
	 */
	protected static final String IMAGE_CONTENT_TYPE = "image/";
	protected static final String HTML_CONTENT_TYPE = "text/html";

	protected static final int NOTIFICATION_CLOSE_INTENT_ID = 101;
}
