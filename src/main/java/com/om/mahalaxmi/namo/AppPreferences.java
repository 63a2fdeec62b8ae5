/*
 * Wraps one private SharedPreferences file with typed getters and setters for permission-request
 * flags, the push-registration flag, blob download state, the default-playlist flag, the repeat
 * option and the play-all flag. Every setter writes with commit(), so the value is on disk when
 * the call returns, and the calling thread blocks until then. Setters and most getters log and
 * swallow exceptions and return the default. Each instance opens the same file name, so instances
 * made in different components read the same values.
 */
package com.om.mahalaxmi.namo;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class AppPreferences {
	/**
	 * Marks "no blob stored"; also the default of getBlobID.
	 */
	protected static final int NO_BLOB=-1;
	private static final String TAG = "AppPrefrences";
	private SharedPreferences sharedPref;
	Context ctx;
	
	AppPreferences(Context _ctx) {
		ctx=_ctx;
		// If opening the file fails, sharedPref stays null; the guarded methods then just log and
		// return their defaults, while the three unguarded blob getters throw to the caller.
		sharedPref= getPrefrenceObject();
	}

	private SharedPreferences getPrefrenceObject() {
		try {
			// The null check only matters when called again; from the constructor the field is
			// always still null.
			if(sharedPref==null) {
				// The file name is fixed, so changing it would leave every saved value behind in
				// the old file.
				sharedPref= ctx.getSharedPreferences("com.innate.devotionalappbg.Preferences", 
				Context.MODE_PRIVATE);
			}
		} catch(Exception e) {
			Log.e(TAG,"getPrefrenceObject() : " + e.toString(), e);
		}
		return sharedPref;
	}
    protected void savePhonePermissionRequestStatus(boolean permissionRequestStatus){
        try {
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putBoolean("IsPhonePermissionRequestCompleted", permissionRequestStatus);
            // commit() returns whether the write succeeded, but the result is not used.
            editor.commit();
        } catch(Exception e) {
            Log.e(TAG,"savePhonePermissionRequestStatus() : " + e.toString(), e);
        }
    }

    protected boolean isPhonePermissionRequestCompleted(){
        boolean permissionRequestStatus = false;
        try {
            // Reads false until a status has been saved.
            permissionRequestStatus = sharedPref.getBoolean("IsPhonePermissionRequestCompleted",false);
        } catch(Exception e) {
             Log.e(TAG,"isPhonePermissionRequestCompleted() : " + e.toString(), e);
        }
        return permissionRequestStatus;
    }

    protected void saveStoragePermissionRequestStatus(boolean permissionRequestStatus){
		try {
			SharedPreferences.Editor editor = sharedPref.edit();
			editor.putBoolean("IsStoragePermissionRequestCompleted", permissionRequestStatus);
			editor.commit();
		} catch(Exception e) {
			Log.e(TAG,"saveStoragePermissionRequestStatus() : " + e.toString(), e);
		}
	}

	protected boolean isStoragePermissionRequestCompleted(){
		boolean permissionRequestStatus = false;
		try {
			permissionRequestStatus = sharedPref.getBoolean("IsStoragePermissionRequestCompleted",false);
		} catch(Exception e) {
			Log.e(TAG,"isStoragePermissionRequestCompleted() : " + e.toString(), e);
		}
		return permissionRequestStatus;
	}

	protected void setGCMKeySentToServer() {
		try {
			SharedPreferences.Editor editor = sharedPref.edit();
			// Only ever sets true; nothing in this class clears it.
			editor.putBoolean("IsGcmRegIDSentToServer", true);
			editor.commit();
		} catch(Exception e) {
			Log.e(TAG,"setGCMKeySentToServer() : " + e.toString(), e);
		}
	}
	
	protected boolean isGCMKeySentToServer() {
		boolean isGCMKeySentToServer = false;
		try {
			isGCMKeySentToServer= sharedPref.getBoolean("IsGcmRegIDSentToServer",false);
		} catch(Exception e) {
			Log.e(TAG,"isGCMKeySentToServer() : " + e.toString(), e);
		}
		return isGCMKeySentToServer;
	}

	protected void saveBlobID(int blobID) {
		try {
			SharedPreferences.Editor editor = sharedPref.edit();
			editor.putInt("BlobId", blobID);
			editor.commit();
		} catch(Exception e) {
			Log.e(TAG, "saveBlobID(): " + e, e);
		}
	}

	protected int getBlobID() {
		// Not wrapped in try, so a null sharedPref throws to the caller.
		return sharedPref.getInt("BlobId", NO_BLOB);
	}
	protected void saveBlobFilePath(String blobFilePath) {
		try {
			SharedPreferences.Editor editor = sharedPref.edit();
			// The push listener stores "" here before a download starts and the real path only
			// after it succeeds.
			editor.putString("BlobFilePath", blobFilePath);
			editor.commit();
		} catch(Exception e) {
			Log.e(TAG, "saveBlobFilePath(): " + e, e);
		}
	}

	protected String getBlobFilePath() {
		// An empty result means no downloaded file has been recorded.
		return sharedPref.getString("BlobFilePath","");
	}
	protected void saveBlobContentType(String blobContentType) {
		try {
			SharedPreferences.Editor editor = sharedPref.edit();
			editor.putString("BlobContentType", blobContentType);
			editor.commit();
		} catch(Exception e) {
			Log.e(TAG, "saveBlobContentType(): " + e, e);
		}
	}

	protected String getBlobContentType() {
		return sharedPref.getString("BlobContentType","");
	}

	protected void setDefaultPlaylistSaved(){
		try {
			SharedPreferences.Editor editor = sharedPref.edit();
			// The key must stay exactly as written, or values saved under it can no longer be
			// read.
			editor.putBoolean("IsDefaulyPlaylistSaved", true);
			editor.commit();
		} catch(Exception e) {
			Log.e(TAG,"setDefaultPlaylistSaved(): " + e, e);
		}
	}

	protected boolean isDefaultPlaylistSaved() {
		boolean isDefaultPlaylistSaved = false;
		try {
			isDefaultPlaylistSaved= sharedPref.getBoolean("IsDefaulyPlaylistSaved",false);
		} catch(Exception e) {
			Log.e(TAG,"isDefaultPlaylistSaved(): " + e, e);
		}
		return isDefaultPlaylistSaved;
	}

    protected void saveRepeatOption(int index) {
        try {
            SharedPreferences.Editor editor = sharedPref.edit();
            // Stored as given; no range check is made on the index.
            editor.putInt("RepeatOption", index);
            editor.commit();
        } catch(Exception e) {
            Log.e(TAG,"saveRepeatOption(): " + e, e);
        }
    }

    protected int getRepeatOption() {
        // The repeat option defaults to off when nothing has been saved.
        int repeatOption = Constants.REPEAT_OFF;
        try {
            // REPEAT_OFF is also returned when the read fails.
            repeatOption= sharedPref.getInt("RepeatOption",Constants.REPEAT_OFF);
        } catch(Exception e) {
            Log.e(TAG,"getRepeatOption(): " + e, e);
        }
        return repeatOption;
    }

	protected void savePlayAll(boolean value) {
		try {
			SharedPreferences.Editor editor = sharedPref.edit();
			editor.putBoolean("IsPlayAll", value);
			editor.commit();
		} catch(Exception e) {
			Log.e(TAG,"savePlayAll(): " + e, e);
		}
	}

	protected boolean isPlayAll() {
		boolean isPlayAll = false;
		try {
			// Reads false until a value has been saved.
			isPlayAll= sharedPref.getBoolean("IsPlayAll",false);
		} catch(Exception e) {
			Log.e(TAG,"isPlayAll(): " + e, e);
		}
		return isPlayAll;
	}
}
