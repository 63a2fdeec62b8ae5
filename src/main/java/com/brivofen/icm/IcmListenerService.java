/*
 * Each incoming GCM bundle becomes a MessageDetails, which is passed with the sender and the raw
 * bundle to processIcmMessage, implemented by subclasses. The totalblobs key gives the blob count,
 * and each blob's fields come from keys ending in its index. Any exception while parsing is
 * logged, and processIcmMessage is then not called.
 */
package com.brivofen.icm;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;

import java.util.ArrayList;

/**
 * 
 *         Class to inherit from when creating any new class for
 *         processing incoming ICM GCM messages.
 * 
 */
public abstract class IcmListenerService extends GcmListenerService{

	private final String TAG="IcmListenerService";
	private final String MESSAGE_JSON_TAG="message";
	private final String ACTION_VALUE_JSON_TAG="action_value";
	private final String TOTAL_BLOB_ID_TAG="totalblobs";
	
	private final String BLOB_ID_JSON_TAG="blobid";
	private final String BLOB_CONTENT_TYPE_TAG="content_type";
	private final String BLOB_NAME_JSON_TAG="name";
	private final String BLOB_SIZE_TAG="size";
	
	@Override
	public void onMessageReceived(String from, Bundle data) {

		try{
			String actionURL = data.getString(ACTION_VALUE_JSON_TAG);
			String message = data.getString(MESSAGE_JSON_TAG);
			
			// A missing or empty totalblobs counts as zero; a non-numeric value throws
			// NumberFormatException, which the catch below logs.
			String tempTotalBlobs=data.getString(TOTAL_BLOB_ID_TAG);
			int totalBlobs=0;
			if(!TextUtils.isEmpty(tempTotalBlobs))
			{
				totalBlobs=Integer.parseInt(tempTotalBlobs);
			}
			MessageDetails messageDetails=new MessageDetails();
			messageDetails.setActionURL(actionURL);
			messageDetails.setICMMessage(message);
			
			// Example: totalblobs "2" reads blobid1, name1, size1 and content_type1, then the same
			// keys ending in 2.
			if(totalBlobs>0)
			{
				ArrayList<BlobInfo> allBlobs=new ArrayList<BlobInfo>();
				
				// blob entries are keyed with a 1-based index suffix
				for(int i=1;i<=totalBlobs;i++)
				{
					BlobInfo blobInfo=new BlobInfo();
					
					// An empty ID or size leaves that BlobInfo field at 0, and a non-numeric one
					// aborts the whole message.
					String tempBlobID=data.getString(BLOB_ID_JSON_TAG+i);
					if(!TextUtils.isEmpty(tempBlobID))
					{
						blobInfo.setBlobID(Integer.parseInt(tempBlobID));
					}
					blobInfo.setFileName(data.getString(BLOB_NAME_JSON_TAG+i));
					String tempFileSize=data.getString(BLOB_SIZE_TAG+i);
					if(!TextUtils.isEmpty(tempFileSize))
					{
						blobInfo.setFileSize(Integer.parseInt(tempFileSize));
					}
					blobInfo.setFileType(data.getString(BLOB_CONTENT_TYPE_TAG+i));
					
					allBlobs.add(blobInfo);
				}
				messageDetails.setTotalBlobs(totalBlobs);
				messageDetails.setBlobsAL(allBlobs);
			}
			else
			{
				// With no blobs the list is null rather than empty, so processIcmMessage
				// implementations must null-check getBlobsAL().
				messageDetails.setTotalBlobs(0);
				messageDetails.setBlobsAL(null);
			}
			processIcmMessage(from, messageDetails, data);
		}
		catch(Exception e)
		{
			// The exception is swallowed after logging, so the message is lost.
			Log.e(TAG, "onMessageReceived(): "+e, e);
		}
		
	}

	/**
	 * Abstract method for processing an incoming ICM message
	 * @param from
	 * @param msgDetails
	 * @param data
	 */
	public abstract void processIcmMessage(String from, MessageDetails msgDetails, Bundle data);
}
