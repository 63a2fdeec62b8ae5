/*
 * Carries one parsed message's text, action URL, blob count and blob list to processIcmMessage.
 * The list starts empty, but IcmListenerService replaces it with null when there are no blobs, and
 * the count is stored apart from the list size.
 */
package com.brivofen.icm;

import java.util.ArrayList;

public class MessageDetails
{
	private String icmMessage;
	private String actionURL;
	private int totalBlobs;
	private ArrayList<BlobInfo> allBlobsAL=new ArrayList<BlobInfo>();
	public void setICMMessage(String message)
	{
		icmMessage=message;
	}
	
	public String getICMMessage()
	{
		return icmMessage;
	}
	
	public void setActionURL(String _actionURL)
	{
		actionURL=_actionURL;
	}
	
	public String getActionURL()
	{
		return actionURL;
	}
	
	public void setTotalBlobs(int blobsCount)
	{
		totalBlobs=blobsCount;
	}
	public int getTotalBlobs()
	{
		return totalBlobs;
	}
	
	public void setBlobsAL(ArrayList<BlobInfo> allBlobs)
	{
		allBlobsAL=allBlobs;
	}
	
	public ArrayList<BlobInfo> getBlobsAL()
	{
		return allBlobsAL;
	}
}
