package com.brivofen.icm;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.iid.InstanceID;
import com.brivofen.icm.utils.VersionUtils;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/**
 * 
 *         Class containing functions for making service calls in order
 *         to communicate with the ICM cloud.
 * 
 */
public class IcmServicesHelper
{
	private final String TAG="IcmServicesHelper";
	
	/**
	 * This holds shared state across calls: helper methods set it as a side effect and
	 * registerForGcm returns it. A failure path that does not set it returns whatever an earlier
	 * call left, or 0 on a fresh instance.
	 */
	private int registerForGcmResponseCode;
	

	/**
	 * Calling this method to register device with GCM for receiving Icm messages
	 * 
	 * @param senderID
	 * @param apiID
	 * @param apiKey
	 * @param apiSecret
	 * @param deviceID
	 * @return registration response code
	 */
	public int registerForGcm(String senderID, int apiID,String apiKey, String apiSecret, String deviceID)
	{
		// An API ID of 0 disables the service and returns 103, the same code used for a server
		// authentication failure.
		if(apiID != 0)
		{
			// A stored ID is only trusted if it was saved under the current app version. Otherwise
			// an empty string forces a fresh token request.
			String regId = getGcmRegIdFromPreferences(IcmApp.getInstance());
			if(TextUtils.isEmpty(regId))
			{
				regId = registerGCM(senderID, IcmApp.getInstance());
				if(!TextUtils.isEmpty(regId))
				{
					// The app version is saved before the subscription finishes, so a failed
					// subscription still records it. The next call then retries only if no
					// registration ID was stored.
					SharedPrefsHelper.getInstance(IcmApp.getInstance()).save("AppVersion", VersionUtils.getAppVersion(IcmApp.getInstance()));
					// The int returned here is always 0; the real outcome is in
					// registerForGcmResponseCode.
					subscribeToGcm(regId, "" + apiID, apiKey, apiSecret, deviceID, IcmApp.getInstance(), IcmApp.getInstance().getPackageName());
				}
				else
				{
					registerForGcmResponseCode = 101;
				}
			}
			else
			{
				// A cached ID is reported as success (100) without contacting the server again.
				registerForGcmResponseCode = 100;
			}
		}
		else
		{
			Log.d(TAG, "ICM service disabled with api ID 0");
			return 103;
		}
		
		return registerForGcmResponseCode; 
	}
	
	/**
	 * register with GCM service and get the GCM registration ID
	 * 
	 * @param senderID
	 * @param ctx
	 * @return google gcm registration ID for this device. 
	 */
	protected String registerGCM(String senderID, Context ctx)
	{
		String regId = null;
		try{
			InstanceID instanceID = InstanceID.getInstance(ctx);
			// On IOException this returns null and sets the code to 101. Other exceptions are not
			// caught here.
			regId = instanceID.getToken(senderID, "GCM", null);
			
		}catch(IOException ioe){
			Log.e(TAG, ioe.toString(), ioe);
			registerForGcmResponseCode = 101;
		}
		return regId;
	}
	
	
	/**
	 * Get the GCM Registration ID from shared preferences for future use for communicating with GCM
	 * @param ctx
	 * @return stored registration ID, or empty if the app version changed
	 */
	protected String getGcmRegIdFromPreferences(Context ctx)
	{
		int registeredVersion = SharedPrefsHelper.getInstance(ctx).getAppVersion();
		
		int currentVersion = VersionUtils.getAppVersion(ctx);
		String regId = "";
		
		if(registeredVersion != currentVersion)
		{
			Log.i(TAG, "App version changed.");
		}
		else
		{
			regId = SharedPrefsHelper.getInstance(ctx).getGCMRegistrationID();
		}
		return regId;
	}
	
	/**
	 * Subscribe to Icm cloud service with all other parameters
	 * @param gcmRegID
	 * @param apiID
	 * @param apiKey
	 * @param apiSecret
	 * @param deviceID
	 * @param ctx
	 * @param appID 
	 * @return
	 */
	protected int subscribeToGcm(String gcmRegID, String apiID, String apiKey, String apiSecret, String deviceID, Context ctx, String appID)
	{
		try{
			// A LinkedHashMap keeps insertion order, so the POST body lists the fields in the
			// order they are added.
			LinkedHashMap<String, String> nameValuePairs = new LinkedHashMap<String,String>();
			nameValuePairs.put("regId", gcmRegID);
			nameValuePairs.put("ApiID", apiID);
			nameValuePairs.put("ApiKey", apiKey);
			nameValuePairs.put("ApiSecret", apiSecret);
			nameValuePairs.put("deviceid", deviceID);
			nameValuePairs.put("os", "android");
			nameValuePairs.put("appid", appID);
			
			String strUrl = "https://www.cloudmessaging.example/api/registerappuser.php";
			
			String response = sendHttpsPOSTRequest(strUrl, nameValuePairs);
			
			if(!TextUtils.isEmpty(response)){
				Log.d(TAG, "Response: " + response);
				
				// The server replies with plain-text status strings, and they must match exactly,
				// including case. Any unrecognised text maps to 102.
				if(response.equals("Success")){
					registerForGcmResponseCode = 100;
					
					SharedPrefsHelper.getInstance(ctx).save("GcmRegID", gcmRegID);
					SharedPrefsHelper.getInstance(ctx).save("DeviceID", deviceID);
					// The key and secret are stored reversed, so code reading them back must
					// reverse them again.
					SharedPrefsHelper.getInstance(ctx).save("ApiKey", new StringBuilder(apiKey).reverse().toString());
					SharedPrefsHelper.getInstance(ctx).save("ApiID", apiID);
					SharedPrefsHelper.getInstance(ctx).save("ApiSecret", new StringBuilder(apiSecret).reverse().toString());  
					SharedPrefsHelper.getInstance(ctx).save("AppID", appID); 
				}
				else if(response.equals("Api Authentication Failed")){
					registerForGcmResponseCode = 103;
				}
				else if(response.equals("Details Missing")){
					registerForGcmResponseCode = 104;
				}
				else{
					registerForGcmResponseCode = 102;
				}
			}
			else{
				// 106 means an empty body, which is also what sendHttpsPOSTRequest returns on a
				// non-200 status or a network error.
				registerForGcmResponseCode = 106;
			}
			
		}
		catch(Exception e){
			Log.e(TAG, "subscribeToGcm(): "+e.toString(), e);
			registerForGcmResponseCode = 102;
		}
		
		// Always 0; callers should not rely on this value.
		return 0;
	}
	

	private String sendHttpsPOSTRequest(String urlStr, LinkedHashMap<String, String> nameValuePairs){
		
		// Returns "" on any failure or non-200 status, never null.
		String response = "";
		InputStream responseStream = null;
		HttpsURLConnection httpConn = null;
		OutputStream os = null;

		try{
			URL url = new URL(urlStr);
			httpConn = (HttpsURLConnection) url.openConnection();
			httpConn.setReadTimeout(20000);
			httpConn.setRequestMethod("POST");
			httpConn.setConnectTimeout(20000);
			httpConn.setDoOutput(true);
			
			os = httpConn.getOutputStream();
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));

			writer.write(getPostQuery(nameValuePairs));
			writer.flush();
			writer.close();
			os.close();

			int responseCode = httpConn.getResponseCode();

			if (responseCode == HttpsURLConnection.HTTP_OK) {
				responseStream = httpConn.getInputStream();
			}
			if(responseStream!=null)
			{
				ByteArrayOutputStream responseBytes = new ByteArrayOutputStream();
				byte[] data = new byte[1024];
				while(true)
				{
					int len=responseStream.read(data, 0, data.length);
					if(len==-1)
					{
						break;
					}
					else
					{
						// The bytes are gathered and decoded once as UTF-8, so a character split
						// across two reads stays whole.
						responseBytes.write(data, 0, len);
					}
					
				}
				response = responseBytes.toString("UTF-8");
			}
		}
		catch(Exception e)
		{
			Log.e(TAG,"sendHttpsPOSTRequest(): "+e.toString(), e);
		}
		finally
		{
			close(os);
			close(responseStream);
			if(httpConn!=null)
			{
				httpConn.disconnect();
			}
		}
		
		
		return response;
	}
	
	/**
	 * Send Https request to the given URL without any query string and obtain the response.
	 * @param requestURL
	 * @return Stream containing response for the request
	 */
	private InputStream sendHTTPSRequest(String requestURL)
	{
		InputStream is=null;
		try
		{
			URL url=new URL(requestURL);
			HttpsURLConnection conn=(HttpsURLConnection)url.openConnection();
			// Returns null for any non-200 status or exception, so callers must null-check the
			// result.
			int responseCode=conn.getResponseCode();
			if(responseCode==HttpsURLConnection.HTTP_OK)
			{
				is=conn.getInputStream();
			}
		}
		catch(Exception e)
		{
			Log.e(TAG, "sendHTTPSRequest()"+e.getMessage());
		}
		return is;
	}
	
	public BlobInfo getBlobInfo(int apiID, String apiKey, String apiSecret, int blobID)
	{
		BlobInfo blobInfo=null;
		try
		{
			if(apiID != 0)
			{
				LinkedHashMap<String, String> nameValuePairs = new LinkedHashMap<String,String>();
				nameValuePairs.put("blobid", ""+blobID);
				nameValuePairs.put("ApiID", ""+apiID);
				nameValuePairs.put("ApiKey", apiKey);
				nameValuePairs.put("ApiSecret", apiSecret);
				
				String strUrl = "https://www.cloudmessaging.example/api/getblobdetails.php";
				String response = sendHttpsPOSTRequest(strUrl, nameValuePairs);
				// A non-empty response that is not JSON throws in the JSONObject constructor, and
				// null is returned.
				if(!TextUtils.isEmpty(response))
				{
					blobInfo=new BlobInfo();
					JSONObject blobObj=new JSONObject(response);
					
					blobInfo.setBlobID(blobID);
					// Absent JSON keys become "" or 0, not null.
					blobInfo.setFileType(blobObj.optString(BlobInfo.BLOB_TYPE_TAG));
					blobInfo.setFileName(blobObj.optString(BlobInfo.FILE_NAME_TAG));
					blobInfo.setFileURL(blobObj.optString(BlobInfo.FILE_URL_TAG));
					blobInfo.setFileSize(blobObj.optInt(BlobInfo.FILE_SIZE_TAG));
				}
			}
			else
			{
				Log.d(TAG, "ICM service disabled with api ID 0");
			}
		}
		
		catch(Exception e)
		{
			Log.e(TAG, "getBlobInfo(): "+e.toString(), e);
		}
		return blobInfo;
	}
	
	/**
	 * Download the raw data of the file from given URL and return in byte array
	 * @param blobURL
	 * @return file data in byte array form
	 */
	public byte[] downloadBlobData(String blobURL)
	{
		byte[] response=null;
		InputStream blobStream=null;
		try
		{
			blobStream=sendHTTPSRequest(blobURL);
			ByteArrayOutputStream os=new ByteArrayOutputStream(1024);
			// When the request fails this still returns an empty array rather than null. Null is
			// returned only if reading throws.
			if(blobStream!=null)
			{
				byte[] data = new byte[10240];
				while(true)
				{
					int len=blobStream.read(data, 0, data.length);
					if(len==-1)
					{
						break;
					}
					else
					{
						os.write(data, 0, len);
					}
					
				}
			}
			response=os.toByteArray();
		}
		catch(Exception e)
		{
			Log.e(TAG, "downloadBlobData(): "+e.toString(), e);
		}
		finally
		{
			close(blobStream);
		}
		return response;
	}
	
	
	/**
	 * Download the file from the given URL and save it at the given path
	 * @param blobURL
	 * @param fileFullPath with path and filename where to save the file
	 * @return true on success, false otherwise
	 */
	public boolean downloadAndSave(String blobURL, String fileFullPath)
	{
		boolean saveResult=false;
		InputStream blobStream=null;
		FileOutputStream fos=null;
		try
		{
			blobStream=sendHTTPSRequest(blobURL);
			if(blobStream!=null)
			{
				File file=new File(fileFullPath);
				if(!file.exists())
				{
					File targetDirectory=file.getParentFile();
					// If the parent directory already exists, mkdirs returns false and mkdir is a
					// no-op. A path with no parent directory throws a NullPointerException at this
					// point, and false is returned.
					if(!targetDirectory.mkdirs())
					{
						targetDirectory.mkdir();
					}
					file.createNewFile();
				}
				// An existing file is overwritten from the start, not appended to.
				fos=new FileOutputStream(file);
				byte[] data = new byte[1024];
				while(true)
				{
					int len=blobStream.read(data, 0, data.length);
					if(len==-1)
					{
						break;
					}
					else
					{
						fos.write(data, 0, len);
					}	
				}
				fos.flush();
				fos.close();
				saveResult=true;
			}
		}
		catch(Exception e)
		{
			Log.e(TAG, "downloadAndSave(): "+e.toString(), e);
		}
		finally
		{
			close(blobStream);
			close(fos);
		}
		return saveResult;
	}

	/** Closes a stream left open by a failed or finished request; a failure to close is ignored. */
	private static void close(Closeable closeable)
	{
		try
		{
			if(closeable!=null)
			{
				closeable.close();
			}
		}
		catch(IOException e)
		{
		}
	}
	
	private String getPostQuery(LinkedHashMap<String, String> params)
	{
		StringBuilder result = new StringBuilder();
		boolean first = true;
		try
		{
			for (Map.Entry<String, String> entry : params.entrySet()) {
				if (first)
					first = false;
				else
					result.append("&");
				result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
				result.append("=");
				// A null value makes encode throw. The catch then returns the query built so far,
				// so later fields are dropped from the request.
				result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
			}
		}
		catch(Exception e)
		{
			Log.e(TAG,"getPostQuery(): "+e.toString(), e);
		}
		
		
		return result.toString();
	}
}
