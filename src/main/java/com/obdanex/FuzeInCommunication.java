package com.obdanex;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.ProtocolException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Each instance keeps its own target URL, but every instance sends through the one static client
 * in the base class. Setting up a connection on any instance therefore replaces the client for all
 * instances.
 */
public final class FuzeInCommunication extends HttpNotificationController
{
    /* FIELDS */
	protected String siteURL = "";
	
	
	/* PUBLIC METHODS */
	/**************************************************
	 * setFuzeInConnection is used to create connection
	 * @param String clientURL
	 * @param int dataTimeout
	 * @param int connectionTimeout
	 * @param int retryCount
	 * @param String proxyHost
	 * @param int proxyPort
	 **************************************************/
	public void setFuzeInConnection (String clientURL, int dataTimeout, int connectionTimeout, int retryCount,
			String proxyHost, int proxyPort) throws Exception
	{
        this.siteURL = clientURL;
        // The client must exist before the proxy is set, because setProxy writes into the client's
        // parameters. Swapping these two calls fails on first use, or puts the proxy on a client
        // that is then replaced.
        createConnection(dataTimeout, connectionTimeout, retryCount);
        setProxy(proxyHost, proxyPort);
	}
	/**************************************************
	 * setFuzeInConnection is used to create connection
	 * @param String clientURL
	 * @param int dataTimeout
	 * @param int connectionTimeout
	 * @param int retryCount
	 **************************************************/
	public void setFuzeInConnection (String clientURL, int dataTimeout, int connectionTimeout, int retryCount) 
			throws Exception
	{
        // No proxy is set here. A new client from createConnection starts without the proxy that
        // an earlier call may have set.
        this.siteURL = clientURL;
        createConnection(dataTimeout, connectionTimeout, retryCount);
	}
	
	/**
	 * The base method declares a checked exception, so it is wrapped here. That lets this override
	 * be called without a throws clause.
	 */
	@Override
	public void releaseConnection()
	{
		try
		{
			// This shuts down the shared static client, which ends connections for every instance,
			// not just this one.
			super.releaseConnection();
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}
	
	/**************************************************
	 * callService is used to call a service
	 * @param String identificationKey
	 * @param JSONObject dataObject
	 * @return String
	 * @throws SecurityException 
	 * @throws IllegalStateException 
	 * @throws IllegalArgumentException 
	 * @throws ProtocolException 
	 * @throws IOException 
	 * @throws Exception 
	 **************************************************/
	public String callService(String identificationKey, JSONObject dataObject)
			throws SecurityException, IllegalStateException, IllegalArgumentException, ProtocolException, 
			IOException, Exception
	{
    	// Prepare HTTP post
		HttpPost method = new HttpPost(this.siteURL);
		method.getParams().setParameter("Content-type", "application/x-www-form-urlencoded;charset=UTF-8");
			
		// Prepare parameters
		List<NameValuePair> formParams = new ArrayList<NameValuePair>();
		// The form fields are identification_key, then action fixed to "call_service", then the
		// optional data field. Values are URL-encoded as UTF-8.
		formParams.add(new BasicNameValuePair ("identification_key", identificationKey));
		formParams.add(new BasicNameValuePair ("action", "call_service"));
		// When dataObject is null, the data field is left out entirely rather than sent empty.
		if (dataObject != null)
			formParams.add(new BasicNameValuePair ("data", dataObject.toString()));
		UrlEncodedFormEntity entity = new UrlEncodedFormEntity(formParams, "UTF-8");
		method.setEntity(entity);
		
		// Execute post
		return (executePost(method));
	}
	
	/**************************************************
	 * sendFuzeInRequest is used to send a request with the given action
	 * @param String action
	 * @param JSONObject dataObject
	 * @return
	 * @throws SecurityException 
	 * @throws IllegalStateException 
	 * @throws IllegalArgumentException 
	 * @throws ProtocolException 
	 * @throws IOException 
	 * @throws Exception 
	 **************************************************/
	public String sendFuzeInRequest (String action, JSONObject dataObject)
			throws SecurityException, IllegalStateException, IllegalArgumentException, ProtocolException, 
			IOException, Exception
	{
    	// Prepare HTTP post
		HttpPost method = new HttpPost(this.siteURL);
		method.getParams().setParameter("Content-type", "application/x-www-form-urlencoded;charset=UTF-8");
			
		// Prepare parameters
		List<NameValuePair> formParams = new ArrayList<NameValuePair>();
		// This variant sends no identification_key field, only action and the optional data.
		formParams.add(new BasicNameValuePair ("action", action));
		if (dataObject != null)
			formParams.add(new BasicNameValuePair ("data", dataObject.toString()));
		UrlEncodedFormEntity entity = new UrlEncodedFormEntity(formParams, "UTF-8");
		method.setEntity(entity);
		
		// Execute post
		return (executePost(method));
	}
	
	/**************************************************
	 * sendFuzeInRequest is used to send a request with the given action
	 * @param String action
	 * @param String identificationKey
	 * @param JSONObject dataObject
	 * @return
	 * @throws SecurityException 
	 * @throws IllegalStateException 
	 * @throws IllegalArgumentException 
	 * @throws ProtocolException 
	 * @throws IOException 
	 * @throws Exception 
	 **************************************************/
	public String sendFuzeInRequest (String action, String identificationKey, JSONObject dataObject)
			throws SecurityException, IllegalStateException, IllegalArgumentException, ProtocolException, 
			IOException, Exception
	{
    	// Prepare HTTP post
		HttpPost method = new HttpPost(this.siteURL);
		method.getParams().setParameter("Content-type", "application/x-www-form-urlencoded;charset=UTF-8");
			
		// Prepare parameters
		List<NameValuePair> formParams = new ArrayList<NameValuePair>();
		formParams.add(new BasicNameValuePair ("identification_key", identificationKey));
		formParams.add(new BasicNameValuePair ("action", action));
		if (dataObject != null)
			formParams.add(new BasicNameValuePair ("data", dataObject.toString()));
		UrlEncodedFormEntity entity = new UrlEncodedFormEntity(formParams, "UTF-8");
		method.setEntity(entity);
		
		// Execute post
		return (executePost(method));
	}
	
	/**************************************************
	 * sendFuzeInRequest is used to send a request with the given action
	 * @param String action
	 * @param String identificationKey
	 * @param JSONObject dataObject
	 * @param NameValuePair[] additionalParams
	 * @return
	 * @throws SecurityException 
	 * @throws IllegalStateException 
	 * @throws IllegalArgumentException 
	 * @throws ProtocolException 
	 * @throws IOException 
	 * @throws Exception 
	 **************************************************/
	public String sendFuzeInRequest (String action, String identificationKey, JSONObject dataObject, 
			NameValuePair[] additionalParams)
			throws SecurityException, IllegalStateException, IllegalArgumentException, ProtocolException, 
			IOException, Exception
	{
    	// Prepare HTTP post
		HttpPost method = new HttpPost(this.siteURL);
		method.getParams().setParameter("Content-type", "application/x-www-form-urlencoded;charset=UTF-8");
			
		// Prepare parameters
		List<NameValuePair> formParams = new ArrayList<NameValuePair>();
		formParams.add(new BasicNameValuePair ("identification_key", identificationKey));
		formParams.add(new BasicNameValuePair ("action", action));
		if (dataObject != null)
			formParams.add(new BasicNameValuePair ("data", dataObject.toString()));
		// Extra pairs are appended after data in array order. A name that repeats an earlier
		// field, such as "action", is sent as a second field and does not replace the first.
		if (additionalParams != null)
			for (NameValuePair nameValuePair : additionalParams)
				formParams.add(new BasicNameValuePair(nameValuePair.getName(),nameValuePair.getValue()));
		UrlEncodedFormEntity entity = new UrlEncodedFormEntity(formParams, "UTF-8");
		method.setEntity(entity);
		
		// Execute post
		return (executePost(method));
	}
	
	/**************************************************
	 * downloadData is used for downloading files
	 * @param identificationKey
	 * @param downloadOutput
	 * @param dataObject
	 * @throws SecurityException 
	 * @throws IllegalStateException 
	 * @throws IllegalArgumentException 
	 * @throws ProtocolException 
	 * @throws IOException 
	 * @throws Exception 
	 **************************************************/
	public void downloadData (String identificationKey, 
			String downloadOutput, JSONObject dataObject)			
					throws SecurityException, IllegalStateException, IllegalArgumentException, ProtocolException, 
					IOException, Exception
	{
    	// Prepare HTTP post
		HttpPost method = new HttpPost(this.siteURL);
		method.getParams().setParameter("Content-type", "application/x-www-form-urlencoded;charset=UTF-8");
			
		// Prepare parameters
		List<NameValuePair> formParams = new ArrayList<NameValuePair>();
		formParams.add(new BasicNameValuePair ("identification_key", identificationKey));
		// This builds the same form as callService, but the response body is streamed to the file
		// at downloadOutput instead of being returned as a string.
		formParams.add(new BasicNameValuePair ("action", "call_service"));
		if (dataObject != null)
			formParams.add(new BasicNameValuePair ("data", dataObject.toString()));
		UrlEncodedFormEntity entity = new UrlEncodedFormEntity(formParams, "UTF-8");
		method.setEntity(entity);
		
		// Execute download
		executeDownload(method, downloadOutput);
	}
	
	/**************************************************
	 * uploadData is used for uploading files
	 * @param identificationKey
	 * @param fileName
	 * @throws SecurityException 
	 * @throws IllegalStateException 
	 * @throws IllegalArgumentException 
	 * @throws ProtocolException 
	 * @throws IOException 
	 * @throws Exception 
	 **************************************************/
	public String uploadData (String identificationKey, String fileName) 
			throws SecurityException, IllegalStateException, IllegalArgumentException, ProtocolException, 
			IOException, Exception
	{
    	// Prepare HTTP post
		HttpPost method = new HttpPost(this.siteURL);
		method.getParams().setParameter("Content-type", "multipart/form-data;");	
		FileInputStream fileStream = null;
		InputStreamBody streamBody = null;
		try
		{
			// A missing or unreadable file throws FileNotFoundException here, before any request
			// is sent.
			File file = new File(fileName);
			fileStream = new FileInputStream (file);	
			// The part's filename is the full path as given, while file_name below carries only
			// the last path component. For "/tmp/a.txt" these are "/tmp/a.txt" and "a.txt".
			streamBody = new InputStreamBody(fileStream, "binary/octet-stream", fileName);	
	
	        // Browser-compatible mode writes only Content-Disposition and Content-Type headers for
	        // each part.
	        MultipartEntity multipartEntity = new MultipartEntity (HttpMultipartMode.BROWSER_COMPATIBLE);			
	        multipartEntity.addPart ("identification_key", new StringBody (identificationKey));
	        multipartEntity.addPart ("file_name", new StringBody(file.getName()));
	        multipartEntity.addPart ("action", new StringBody("call_service"));
			// The stream is read only while executePost sends the entity, so it must stay open
			// until that call returns.
			multipartEntity.addPart ("binary", streamBody);
			method.setEntity(multipartEntity);
		}
		catch(Throwable e)
		{
			throw e;
		}

		try
		{
			return (executePost(method));
		}
		finally
		{
			// Sending the entity closes the stream, but a request that fails before the body is
			// written leaves it open.
			fileStream.close();
		}
	}
}
