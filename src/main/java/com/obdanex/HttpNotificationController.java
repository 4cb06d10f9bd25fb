/*
 * Builds one Apache HttpClient that is shared through a static field, and runs POST and GET
 * requests on it, returning the response body as a string or streaming it into a file.
 * createConnection must run before setProxy or any execute method, because each of them
 * dereferences httpClient. The client is static, so every subclass and instance shares the same
 * pool and settings, and a later createConnection call replaces them for all of them.
 * releaseConnection shuts that shared pool down.
 */
package com.obdanex;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import javax.net.ssl.SSLHandshakeException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.http.ConnectionReuseStrategy;
import org.apache.http.HeaderElement;
import org.apache.http.HeaderElementIterator;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NoHttpResponseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectionKeepAliveStrategy;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicHeaderElementIterator;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

/**
 * Subclasses supply request building, and this class keeps the client and the code that sends
 * requests and reads responses.
 */
public abstract class HttpNotificationController 
{
	/* FIELDS */
	protected static DefaultHttpClient httpClient = null;
	
	/* PROTECTED METHODS */
	/**************************************************
	 * createConnection is used to create connection
	 * @param int dataTimeout
	 * @param int connectionTimeout
	 * @param int retryCount
	 **************************************************/
	protected static synchronized void createConnection (final int dataTimeout, final int connectionTimeout,
			final int retryCount)
			throws Exception
	{
		// Only the plain http scheme on 80 and the https scheme on 443 are registered, so requests
		// can only be routed to URLs that use these two schemes.
		SchemeRegistry schemeRegistry = new SchemeRegistry();
    	Scheme httpScheme = new Scheme ("http", 80, PlainSocketFactory.getSocketFactory());
    	Scheme httpsScheme = new Scheme ("https", 443, SSLSocketFactory.getSocketFactory());
		schemeRegistry.register(httpScheme);
		schemeRegistry.register(httpsScheme);
		ThreadSafeClientConnManager connectionManager = new ThreadSafeClientConnManager(schemeRegistry);
		// The pool allows 200 connections in total and 20 per route, with a single override of 50
		// for the route to localhost on port 80.
		connectionManager.setMaxTotal(200);
		connectionManager.setDefaultMaxPerRoute(20);
		HttpHost localhost = new HttpHost("localhost", 80);
		connectionManager.setMaxForRoute(new HttpRoute(localhost), 50);
		HttpRequestRetryHandler retryHandler = new HttpRequestRetryHandler() 
		{
			public boolean retryRequest(IOException ioException, int executionCount, HttpContext httpContext) 
			{
				// The count is checked first, so no exception type can go past the limit.
				// HttpClient counts the first attempt as 1, so with retryCount 3, failures on
				// attempts 1 and 2 may be retried and a third failure stops.
				if (executionCount >= retryCount) 
				{
					return false;
				}
				if (ioException instanceof NoHttpResponseException) 
				{
					return true;
				}
				if (ioException instanceof ClientProtocolException) 
				{
					return true;
				}
				if (ioException instanceof SSLHandshakeException) 
				{
					return false;
				}
				// This is reached only for other IOExceptions. Requests that carry a body, such as
				// every HttpPost here, count as non-idempotent and are not retried, while a GET
				// is.
				HttpRequest request = (HttpRequest) httpContext.getAttribute(ExecutionContext.HTTP_REQUEST);
				boolean idempotent = !(request instanceof HttpEntityEnclosingRequest);
				if (idempotent) 
				{
					return true;
				}
				return false;
			}
		};
		// Set HTTP parameters
		HttpParams httpParams = new BasicHttpParams();
		HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
		// With expect-continue off, the body is sent straight away rather than after waiting for a
		// 100 Continue reply.
		HttpProtocolParams.setUseExpectContinue(httpParams, false);
		HttpProtocolParams.setHttpElementCharset(httpParams, HTTP.UTF_8);
		HttpProtocolParams.setContentCharset(httpParams, HTTP.UTF_8);
		// Stale checking tests a pooled connection before it is reused. This costs a little time
		// on each request but avoids writing to a socket the server has already closed.
		HttpConnectionParams.setStaleCheckingEnabled(httpParams, true);
		// Both timeouts are in milliseconds. connectionTimeout limits how long the connect step
		// may take, and dataTimeout (the socket timeout) limits how long the client waits between
		// packets of data.
		HttpConnectionParams.setConnectionTimeout(httpParams, connectionTimeout);
		HttpConnectionParams.setSoTimeout(httpParams, dataTimeout);
		// A linger of 0 makes the socket close at once instead of waiting for unsent data.
		HttpConnectionParams.setLinger(httpParams, 0);
		
        // Create HTTP client
		httpClient = new DefaultHttpClient(connectionManager, httpParams);
		httpClient.setHttpRequestRetryHandler(retryHandler);
		
		// Set Reuse Strategy
		httpClient.setReuseStrategy(new ConnectionReuseStrategy()
		{    
			public boolean keepAlive(HttpResponse httpReponse, HttpContext httpContext)
			{
				// Returning false for every response means a connection is closed after each
				// exchange rather than kept in the pool for reuse.
				return false;
			}
		});
		
		// Set Keep-Alive Strategy
		httpClient.setKeepAliveStrategy(new ConnectionKeepAliveStrategy() 
		{    
			public long getKeepAliveDuration(HttpResponse response, HttpContext context) 
			{
				long maxKeepAlive;
		        // Honor 'keep-alive' header
		        HeaderElementIterator headerIterator = new BasicHeaderElementIterator(response.headerIterator(HTTP.CONN_KEEP_ALIVE));
				while (headerIterator.hasNext()) 
				{
					HeaderElement headerElement = headerIterator.nextElement();
					String param = headerElement.getName();
					String value = headerElement.getValue();
					// The name is compared ignoring case. A header of Keep-Alive: timeout=5 gives
					// 5 * 1000 = 5000 ms.
					if (value != null && param.equalsIgnoreCase("timeout")) 
					{
						try 
						{
							// A value that is not a number is skipped, and the loop goes on to any
							// later element.
							return Long.parseLong(value) * 1000;
						}
						catch (final NumberFormatException ignore) 
						{							
						}
					}
				}
		        // No usable header: choose a per-host default
				HttpHost target = (HttpHost) context.getAttribute(ExecutionContext.HTTP_TARGET_HOST);
				// When no usable timeout is found, one hostname, compared ignoring case, gets 5000
				// ms and every other host gets 30000 ms.
				if ("www.naughty-server.com".equalsIgnoreCase(target.getHostName())) 
				{
					// Keep alive for 5 seconds for this host
					maxKeepAlive = 5 * 1000;
				} else {
		        //Otherwise keep alive for 30 seconds
					maxKeepAlive = 30 * 1000;
				}
				return maxKeepAlive;
			}
		});
	}
	
	
	/**************************************************
	 * setProxy is used to set the proxy for connection
	 * @param String proxyHost - The host of the proxy
	 * @param int proxyPort - The port of the proxy
	 **************************************************/
	protected static synchronized void setProxy (String proxyHost, int proxyPort)
			throws Exception
	{
        // httpClient must already exist. The proxy is set on the shared client, so it applies to
        // requests from every instance.
        HttpHost proxy = new HttpHost(proxyHost, proxyPort);
        httpClient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
	}
	
	/**************************************************
	 * releaseConnection is used to close http connection
	 **************************************************/
	protected synchronized void releaseConnection()
			throws Exception
	{
    	if (httpClient != null)
    	{
    		// Shutting down the manager closes all pooled connections of the shared client,
    		// including any that other instances are using.
    		httpClient.getConnectionManager().shutdown();
    	}
	}
	
    /**************************************************
     * executePost is used to execute HTTP POST
     * @param method
     * @return String
     * @throws Exception 
     **************************************************/
    protected static String executePost (HttpPost method)
    		throws Exception
    {
    	// readLine drops line terminators, so a body of "a\nb" comes back as "ab". A response with
    	// no entity returns an empty string.
    	StringBuffer queryResults = new StringBuffer();
    	BufferedReader bufferedReader = null;
		try
		{
	    	// Execute HTTP post
	        HttpResponse response = httpClient.execute(method);
	        HttpEntity httpEntity = response.getEntity();
	        if (httpEntity != null) 
	        {
	        	bufferedReader = new BufferedReader(new InputStreamReader(httpEntity.getContent(), "UTF-8"));
		    	String line;
		    	while ((line = bufferedReader.readLine()) != null) 
		    	{
		    		queryResults.append(line);
		    	}
			}
			// Consuming the entity after it has been read makes sure its stream is finished, so
			// the connection can be released.
			EntityUtils.consume(httpEntity);
		}
		finally
		{
	    	// Close BufferedReader
	    	if (bufferedReader != null)
	    	{
	    		try
	    		{
	    			// An exception from close is thrown again, so the caller sees it instead of
	    			// the result.
	    			bufferedReader.close();
	    		}
    	    	catch (Exception e)
    	    	{
    	        	throw e;
    	    	}
	    	}
		}
    	return (queryResults.toString());
    }    
    
    /**************************************************
     * executeDownload is used to execute HTTP POST
     * and write the response to a file
     * @param method
     * @param outputFile
     * @throws Exception 
     **************************************************/
    protected static void executeDownload (HttpPost method, String outputFile)
    		throws Exception
    {
    	FileOutputStream outputStream = null;
		try
		{
	    	// Execute HTTP post
	        HttpResponse response = httpClient.execute(method);
	        HttpEntity httpEntity = response.getEntity();
	        if (httpEntity != null) 
	        {
	        	// openOutputStream creates any missing parent directories. An existing file is
	        	// overwritten. If the response has no entity, no file is written at all.
	        	outputStream = FileUtils.openOutputStream(new File(outputFile));
	        	// copyLarge copies the stream in chunks, so bodies larger than 2 GB are not
	        	// limited by an int count.
	        	IOUtils.copyLarge(httpEntity.getContent(), outputStream);
	        	outputStream.flush();
			}
			EntityUtils.consume(httpEntity);
		}
		catch (Exception e)
		{
			// The failure is logged with the request URI and then rethrown unchanged. A partly
			// written file is left in place, and aborting the request gives its connection back.
			System.out.println((method.getURI() + " : " + e.toString()));
			method.abort();
			throw e;
		}
		finally
		{
			// Closing here runs on both success and failure. If the stream was never opened, it
			// stays null and the close is skipped.
			if (outputStream != null)
				outputStream.close();
		}
    }
    
    /**************************************************
     * executeGet is used to perform Get request
     * @param method
     * @return
     * @throws Exception
     **************************************************/
    protected static String executeGet (HttpGet method)
    		throws Exception
    {
    	// executeGet works like executePost: line breaks are dropped and a missing entity gives an
    	// empty string.
    	StringBuffer queryResults = new StringBuffer();
    	BufferedReader bufferedReader = null;
		try
		{
	    	// Execute HTTP get
	        HttpResponse response = httpClient.execute(method);
	        HttpEntity httpEntity = response.getEntity();
	        if (httpEntity != null) 
	        {
	        	bufferedReader = new BufferedReader(new InputStreamReader(httpEntity.getContent(), "UTF-8"));
		    	String line;
		    	while ((line = bufferedReader.readLine()) != null) 
		    	{
		    		queryResults.append(line);
		    	}
			}
			// The entity is consumed before the finally block closes the reader, the same order as
			// in executePost.
			EntityUtils.consume(httpEntity);
		}
		finally
		{
	    	// Close BufferedReader
			if (bufferedReader != null)
			{
				try
	    		{
	    			bufferedReader.close();
	    		}
				catch (Exception e)
				{
					// An exception from close is thrown again and replaces the normal return.
					throw e;
				}
			}
		}
		// The joined body is returned only when execution, reading and closing all succeed.
		return (queryResults.toString());
    }
}
