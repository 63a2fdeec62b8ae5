/*
 * Handles incoming push messages passed in by the IcmListenerService base. It reads an optional
 * JSON title and description from the message text and takes the action URL. If blobs are
 * attached, it records the first blob's ID in AppPreferences and starts a background download of
 * that blob. It then posts a notification that opens MainActivity with the URL, or
 * BlobContentScreen with the blob ID as text. The blob ID, content type and file path in
 * preferences are the state shared with the screen that shows the download; the path is cleared
 * first and set only after a successful download.
 */
package com.om.mahalaxmi.namo;

import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.brivofen.icm.BlobInfo;
import com.brivofen.icm.IcmListenerService;
import com.brivofen.icm.IcmServicesHelper;
import com.brivofen.icm.MessageDetails;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

public class AppGcmListenerService extends IcmListenerService {
	/**
	 * JSON keys read from the message body.
	 */
	protected static final String NOTIFICATION_TITLE_TAG="title";
	protected static final String NOTIFICATION_DESCRIPTION_TAG="description";
    private final String TAG="AppGcmListenerService";

	@Override
	public void processIcmMessage(String msgFrom, MessageDetails messageDetails, Bundle msgBundle) {
		try {
			if(messageDetails!=null) {
				String actionURL = messageDetails.getActionURL();
				//Intializing notification title,description and click url value
				String message = messageDetails.getICMMessage();
				// Empty defaults mean a notification is still posted, with blank texts, when the
				// message is empty.
				String notificationTitle = "";
				String notificationDescription = "";
				String notificationClickURL = "";
				// Trying to parse title and message data
				int blobID = AppPreferences.NO_BLOB;
				if (!TextUtils.isEmpty(message)) {
					try {
						// For {"title":"A","description":"B"} this gives title A and description
						// B, with "" for a missing key. Plain text such as Hello throws, and the
						// whole text becomes the title with an empty description.
						JSONObject jsonNotificationMessage = new JSONObject(message);
						notificationTitle = jsonNotificationMessage.optString(NOTIFICATION_TITLE_TAG);
						notificationDescription = jsonNotificationMessage.optString(NOTIFICATION_DESCRIPTION_TAG);
					} catch (Exception e) {
						//Showing complete message if parsing is not successfull
						notificationTitle = message;
					}
				}
				// Setting click URL if available
				if (!TextUtils.isEmpty(actionURL)) {
					notificationClickURL = actionURL;
				}
				// Checking for blob notification
				if (messageDetails.getTotalBlobs() > 0) {
					ArrayList<BlobInfo> allBlobs = messageDetails.getBlobsAL();
					// If blobs are counted but the list is null, the message is treated as a plain
					// notification.
					if (allBlobs != null) {
						// Only the first blob is used; any others are ignored.
						BlobInfo tempBlobInfo = allBlobs.get(0);
						blobID = tempBlobInfo.getBlobID();

						//Saving blob ID
						AppPreferences appPrefs = new AppPreferences(AppGcmListenerService.this);
						appPrefs.saveBlobID(blobID);
						// The path is cleared so a file from an earlier blob is not taken as this
						// blob's content before the new download ends.
						appPrefs.saveBlobFilePath("");

						//Downloading blog content file in background
						downloadBlobContent(blobID, tempBlobInfo.getFileType(), appPrefs);
					}
				}

				if (blobID == AppPreferences.NO_BLOB) {
					Utilities.showNotification(this, notificationTitle, notificationDescription,notificationClickURL,MainActivity.class);
				} else {
					// The blob ID travels as text in the slot otherwise used for the click URL.
					Utilities.showNotification(this, notificationTitle, notificationDescription, blobID+"", BlobContentScreen.class);
				}
			}
		} catch(Exception e) {
			Log.e(TAG,"processIcmMessage(): " +  e.toString(), e);
		}
	}

    /**
     * Each call starts a new thread; results reach other code only through the preferences written
     * here.
     */
    private void downloadBlobContent(final int blobID, final String blobContentType, final AppPreferences appPrefs) {
        try {
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        IcmServicesHelper icmServicesHelper = new IcmServicesHelper();
                        // Fetches the blob's download URL using the API credentials held by
                        // MainActivity.
                        BlobInfo blobInfo = icmServicesHelper.getBlobInfo(MainActivity.ApiID, MainActivity.ApiKey, MainActivity.ApiSecret, blobID);
                        String filePath = "";
                        // Checking for image
                        if (blobContentType.toLowerCase(Locale.ENGLISH).startsWith("image/")) {
                            filePath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + getText(R.string.app_name).toString() + File.separator + "BlobImage.png";
                            appPrefs.saveBlobContentType(blobContentType.toLowerCase(Locale.ENGLISH));
                        }
                        // Checking for html
                        else if (blobContentType.toLowerCase(Locale.ENGLISH).equals("text/html")) {
                            filePath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + getText(R.string.app_name).toString() + File.separator + "BlobHtml.html";
                            appPrefs.saveBlobContentType(blobContentType.toLowerCase(Locale.ENGLISH));
                        } else {
                            // Any type other than an image or text/html resets the saved ID to
                            // NO_BLOB, and nothing is downloaded.
                            appPrefs.saveBlobID(AppPreferences.NO_BLOB);
                            return;
                        }
                        // When the download fails, the saved path stays empty.
                        boolean result = icmServicesHelper.downloadAndSave(blobInfo.getFileURL(), filePath);
                        if (result) {
                            appPrefs.saveBlobFilePath(filePath);
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "downloadBlobContent() run(): " + e.toString(), e);
                    }
                }
            });
            t.start();

        } catch(Exception e) {
            Log.e(TAG,"downloadBlobContent(): " +  e.toString(), e);
        }
    }
}
