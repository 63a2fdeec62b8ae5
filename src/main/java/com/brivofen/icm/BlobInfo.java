/*
 * Holds one blob's ID, name, type, URL and size. IcmListenerService fills it from numbered message
 * keys without a URL, and IcmServicesHelper.getBlobInfo fills it from a JSON reply.
 */
package com.brivofen.icm;

public class BlobInfo
{
	/**
	 * These JSON keys are read only by getBlobInfo; message bundles use other keys, declared in
	 * IcmListenerService.
	 */
	protected static final String FILE_NAME_TAG="filename";
	protected static final String FILE_URL_TAG="fileurl";
	protected static final String BLOB_TYPE_TAG="blobtype";
	protected static final String FILE_SIZE_TAG="filesize";
	
	private String fileType;
	private String fileName;
	private String fileURL;
	/**
	 * fileSize and blobID stay 0 when the source value is absent or empty.
	 */
	private int fileSize;
	private int blobID;
	
	public void setBlobID(int id)
	{
		blobID=id;
	}
	
	public int getBlobID()
	{
		return blobID;
	}
	
	public void setFileType(String _fileType)
	{
		fileType=_fileType;
	}
	
	public void setFileName(String _fileName)
	{
		fileName=_fileName;
	}
	
	public void setFileURL(String _fileURL)
	{
		fileURL=_fileURL;
	}
	
	public void setFileSize(int _fileSize)
	{
		fileSize=_fileSize;
	}
	
	public String getFileType()
	{
		return fileType;
	}
	
	public String getFileName()
	{
		return fileName;
	}
	
	public String getFileURL()
	{
		return fileURL;
	}
	
	public int getFileSize()
	{
		return fileSize;
	}
}
