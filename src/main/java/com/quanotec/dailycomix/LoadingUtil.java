/*
 * HTTP helpers used for loading content and sending reports. get fetches a URL with Apache
 * HttpClient and returns the whole body buffered in memory; post sends text with HttpURLConnection
 * and returns the response as one string. Every failure is wrapped in ReportableException, except
 * in the two-argument post, which swallows it and returns null.
 */
package com.quanotec.dailycomix;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class LoadingUtil {
	/**
	 * Logger compares a ReportableException's message with this exact string to decide whether to
	 * send a report, so editing the text changes that decision.
	 */
	public static final String NULL_FETCH = "Unable to find comic because the website has changed. This exception has been reported to developers.";
	
	/**
	 * timeout is in milliseconds and is applied both to connecting and to each socket read.
	 */
	public static InputStream get(String url, int timeout) throws ReportableException{
		if(url == null)
			throw new ReportableException(NULL_FETCH, new Exception("address was null"));
		
		HttpGet httpRequest = new HttpGet(url);
		
		HttpParams p = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(p, timeout);
		HttpConnectionParams.setSoTimeout(p, timeout);
		// Each call gets a new client, and its connection manager is shut down in finally on every
		// path.
		HttpClient httpclient = new DefaultHttpClient(p);		
		
		HttpResponse response;
		try {
			response = httpclient.execute(httpRequest);
			HttpEntity entity = response.getEntity();
			// Buffers the whole body in memory so the returned stream still works after the
			// connection is shut down.
			BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(entity);
			return bufHttpEntity.getContent();
		} catch (Throwable e) {
			throw new ReportableException(e);
		} finally {
			httpclient.getConnectionManager().shutdown();
		}
	}
	
	/**
	 * Uses a fixed 30000 ms timeout and returns null on any failure instead of throwing.
	 */
	public static String post(String url, String text){
		String result = null;
		
		try{
			result = post(url, text, 30000);
		}catch(ReportableException e){
			//absorb it
		}
		
		return result;
	}
	
	/**
	 * Only the read timeout is set here. Response lines are joined without separators, so a body
	 * of "ok\nid" comes back as "okid".
	 */
	public static String post(String url, String text, int timeout) throws ReportableException{
		OutputStreamWriter wr = null;
		BufferedReader rd = null; 
		StringBuffer sb = new StringBuffer();
		
		try {
			URL address = new URL(url);
			HttpURLConnection connection = (HttpURLConnection) address.openConnection();
			connection.setReadTimeout(timeout);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			
	        // The writer uses the platform's default charset, and the text is sent as is.
	        wr = new OutputStreamWriter(connection.getOutputStream());
	        wr.write(text);
	        wr.flush();
	
	        // Get the response
	        rd = new BufferedReader(new InputStreamReader(connection.getInputStream()));
	        String line;
	        while ((line = rd.readLine()) != null) 
	        {
	            sb.append(line);
	
	        } 
	    } catch (Throwable e) {
	    	throw new ReportableException(e);
	    }finally{
	    	// Failures while closing also surface as ReportableException.
	    	if(wr != null){
	    		try{
	    			wr.close();
	    		}catch(Throwable t){
	    			throw new ReportableException(t);
	    		}
	    	}
	    	if(rd != null){
	    		try{
			        rd.close(); 
	    		}catch(Throwable t){
	    			throw new ReportableException(t);
	    		}
	    	}
	   }
		
		return sb.toString();
	}
}
