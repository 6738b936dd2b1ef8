/*
 * Offers several ways to fetch or send data over HTTP: java.net URL streams (sendHttpGet,
 * sendHttpPost), HttpURLConnection (doHttpPost) and the Apache HttpClient (doHttpGet,
 * downloadFile). Failures come back as null or false rather than as thrown exceptions. When a
 * Handler was passed in, sendHttpPost and downloadFile report progress through updateProgressBar,
 * which posts messages the GUI can read. The same instance can be reused, because each call keeps
 * its connection and streams in local variables.
 */
package com.ixnora.connection;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.ixnora.file.FileAccessFactory;

import java.beans.PropertyChangeSupport;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.Scanner;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class HttpConnector {
	/**
	 * Used to encode request strings, to build the Content-Type charset and to decode responses.
	 */
	public static final String ENCODING = "UTF-8"; //for request data and the inputstreamreader
	
	//Progress bar optional variables
	private Handler handler = null;
	/**
	 * Boxed so that null can mean "not set"; getProgressRange gives a result only when both are
	 * set.
	 */
	private Integer progressMin;
	private Integer progressMax;
	private PropertyChangeSupport propertyChangeSupport;
	
	/**
	 * Step by which the send and read loops move their chunkBoundary forward; for example, the
	 * boundary goes from 4096 to 8192 once more than 4096 units have passed.
	 */
	int chunkSize = 4096;

    public HttpConnector() {

    }

	/**
	 * With a non-null handler, updateProgressBar posts messages to it; with the no-argument
	 * constructor, no progress is reported.
	 */
	public HttpConnector(Handler handler) {
		this.handler = handler;
	
	}

	public void setPropertyChangeSupport(PropertyChangeSupport propChangeSupport) {
		this.propertyChangeSupport = propChangeSupport;
	}
	
	public void setProgressMin(int min) {
		this.progressMin = new Integer(min);
	}
	
	public void setProgressMax(int max) {
		this.progressMax = new Integer(max);
	}
	
	private Integer getProgressRange() {
		Integer range = null;
		// For example, min 10 and max 110 give 100, while min 10 and max 5 give null.
		if (progressMin == null || progressMax == null || progressMax < progressMin) {
			return null;
		} else {
			range = progressMax - progressMin;
		}
		
		return range;
	}
	
	/**
	* GET over java.net libraries; returns the response lines joined by newlines, or null on failure
	*/
	public String sendHttpGet(String urlString) {
		String out = null;
		String tmpStr;
		InputStream is = null;
		InputStreamReader isr = null;
		BufferedReader br = null;
		URL url;
		int chunkBoundary;
		int contentLength;
		
		try {
			url = new URL(urlString);
			url.openConnection();
			is = url.openStream();
			isr = new InputStreamReader(is, ENCODING);
			br = new BufferedReader(isr);
			
			out = "";
			
			chunkBoundary = chunkSize;
			contentLength = 0;
			
			Log.d("isAvailable", is.available()+"");
			// readLine strips line terminators, so "\n" is put back after each line, and
			// contentLength counts only the line characters.
			while ((tmpStr = br.readLine()) != null) {
				out = out + tmpStr + "\n";
				contentLength += tmpStr.length();
				
				if (contentLength > chunkBoundary) {
					chunkBoundary = chunkBoundary+chunkSize;
				}
			}
		
			// Removes just the trailing newline that the loop added; an empty body gives "".
			if (out.endsWith("\n")) {
				out = out.substring(0, out.length()-1);
			}
			
			return out;

		} catch (SocketException se)	{
			Log.e("http", se.getLocalizedMessage());
		} catch (UnknownHostException uhe)	{
			Log.e("http", uhe.getLocalizedMessage());
		} catch (Exception e) {
			Log.e("http", e.getLocalizedMessage());
		} finally {
			try {
				if (is != null) is.close();
				if (isr != null) isr.close();
				if (br != null) br.close();
			} catch (Exception e) {
				Log.e("http", e.getLocalizedMessage());
			}
		}
		
		// Reached only after an exception, which has been logged at that point.
		return null;
	}

	/**
	* Posts the given string encoded with ENCODING; returns the response or null on failure
	*/
    public String sendHttpPost(String urlString, String postData) {
    	try {
    		// A null postData or an unsupported encoding throws here; it is caught and turned into
    		// a null result.
    		return sendHttpPost(urlString, postData.getBytes(ENCODING));
    	} catch (Exception e) {
    		Log.e("http", e.getLocalizedMessage());
    	}
    	
    	return null;
    }

    public String sendHttpPost(String urlString, byte[] postData) {
        URL url;
        URLConnection urlConnection;
        OutputStream os = null;
        DataOutputStream dos = null;
        int contentLength;
        int chunkBoundary;
        String out = null;
        InputStreamReader isr = null;
        int i;
        
        double percent;
        int progress = 0;
        
        try {
            url = new URL(urlString);
            urlConnection = url.openConnection();
            urlConnection.setDoOutput(true);
            urlConnection.setUseCaches(false);
            
            // Sends the header as "text/data;charset=UTF-8".
            urlConnection.setRequestProperty("Content-Type", "text/data"+";charset="+ENCODING);
            
            os = urlConnection.getOutputStream();
            dos = new DataOutputStream(os);
   
            chunkBoundary = chunkSize;
            contentLength = postData.length;
            
            // Progress totals are the payload length n; sending reports 0.5*(i+1), so the last of
            // 10 bytes reports 5 of 10.
            updateProgressBar(0, contentLength);
            
            //send post data one byte at a time
			for (i=0; i<postData.length; i++) {
				dos.write(postData, i, 1);
				
				//first half of the progress bar covers sending
				percent = (0.50*(i+1));
				updateProgressBar((int) percent, contentLength);
				
				if ((i+1) > chunkBoundary) {
					chunkBoundary = chunkBoundary + chunkSize;
				}
            }//end send post data
            
			//capture the http response
			dos.flush();
			
            // Asking for the input stream completes the request and waits for the server's
            // response.
            isr = new InputStreamReader(urlConnection.getInputStream(), ENCODING);
            
            StringBuilder sb = new StringBuilder();

            int read;
            while ((read = isr.read()) != -1) {
            	sb.append((char) read);
            	
            	//second half of the progress bar covers receiving
            	percent = (0.50*contentLength);
            	// Progress counts the characters read before this one; with n=10, the third
            	// character gives 5 + 0.5*2 = 6.
            	percent = percent + (0.50*progress);
            	progress++;
            	updateProgressBar((int) percent, contentLength);
            }
            
            // out stays null if any exception was swallowed below, so null is the only failure
            // signal.
            out = sb.toString();

        } catch (SocketException se)	{
        	//failures are reported as a null result
        } catch (UnknownHostException uhe)	{
        	//failures are reported as a null result
        } catch (Exception e) {
        	//failures are reported as a null result
        } finally {
            try {
				if (dos != null) {
				    dos.close();
				}
		        
		        if (os != null) {
		        	os.close();
		        }
		        
		        if (isr != null) {
		        	isr.close();
		        }
	        } catch (Exception e) {
	        }
        }

        return out;
    }
    
    public String doHttpPost(String url, byte[] postData) {
    	String out = "";
    	
    	HttpURLConnection connection; 
        OutputStream output; 
        URL urlObj;
        Scanner responseData;
		    
		//create the connection object 
	    try {
	    	urlObj = new URL(url);
			connection = (HttpURLConnection) urlObj.openConnection();
			connection.setRequestMethod("POST");
			
			connection.setDoOutput(true); 
		    // Turns on chunked transfer encoding with a chunk size equal to the payload length, so
		    // no Content-Length has to be known in advance.
		    connection.setChunkedStreamingMode(postData.length); 
		    
		    output = connection.getOutputStream();
		    
		    //send the data
		    output.write(postData); 
		    // Reading the response code forces the request to be sent before the response is read.
		    Log.i("RESPONSE CODE:", connection.getResponseCode()+"");
		    
		    //receive response
		    responseData = new Scanner(connection.getInputStream());
		    while (responseData.hasNextLine()) {
		    	// Lines are joined without separators, unlike in sendHttpGet, so the line breaks
		    	// are lost.
		    	out += responseData.nextLine();
		    }
		    
		} catch (IOException e1) {
			Log.e("NEW POST METHOD", e1.getLocalizedMessage());
			// Only an IOException becomes null; runtime exceptions reach the caller.
			return null;
		}
		
		return out;
    }//end doHttpPost()
    
    public String doHttpGet(String url) {
		String out = "";
		Scanner responseData;
		
		try {
			HttpClient httpClient = new DefaultHttpClient();
			HttpGet httpGet = new HttpGet(url);
			httpGet.addHeader("Content-Type", "text/data"+";charset="+ENCODING);
		    HttpResponse response = httpClient.execute(httpGet);
		    
		    //receive response
		    responseData = new Scanner(response.getEntity().getContent());
		    while (responseData.hasNextLine()) {
		    	// As in doHttpPost, response lines are concatenated with no newline between them.
		    	out += responseData.nextLine();
		    }
		} catch (IOException e1) {
			Log.e("NEW GET METHOD", e1.getLocalizedMessage());
			// Connection and protocol failures from execute are IOExceptions and so also end here
			// with null.
			return null;
		}
		
		return out;
	}//end doHttpGet()
    
    
    
    /**
	* Updates the progress bar by sending a message to the handler, if one is set
	*/
	public void updateProgressBar(int argProgress, int argTotal) {
		//send messages to the GUI's handler
		if (handler != null) {
			Message msg = new Message();
			// what=1 tags a progress message; arg1 carries the progress and arg2 the total, in
			// whatever units the caller used.
			msg.what = 1;
			
			msg.arg1 = argProgress;
			msg.arg2 = argTotal;

    		handler.sendMessage(msg);
		}
	}//end updateProgressBar()
	
	public boolean downloadFile(String urlHost, String urlFile, String filename) {
		HttpClient httpClient = null;
		HttpGet httpGet = null;
		HttpResponse response = null;
		InputStream is = null;
		
		try {
			httpClient = new DefaultHttpClient();
			httpGet = new HttpGet(urlHost+urlFile);
			
			httpGet.addHeader("Content-Type", "text/data"+";charset="+ENCODING);

		    response = httpClient.execute(httpGet);
		    
		    is = response.getEntity().getContent();
		    
		    //downloading to file
		    updateProgressBar(10, 100);
			
			// The result is whatever save returns; it receives the same handler, and the stream is
			// closed in finally after save returns or throws.
			return FileAccessFactory.getInstance().save(filename, is, handler);
		} catch (SocketException se)	{
			return false;
		} catch (UnknownHostException uhe)	{
			return false;
		} catch (Exception e) {
			// Any other exception, including one from save, also ends as false.
			return false;
		} finally {
			try {
				if (is != null) is.close();
			} catch (Exception e) {
				
			}
		}
	}
    
}
