/*
 * Sends a multipart/form-data POST from a background thread and passes the server's reply to a
 * named JavaScript function in a WebView. The constructor captures the request parts and the
 * WebView's current page as the referer. doInBackground runs postData, which sets headers and
 * cookies from the WebView's CookieManager, writes file parts, then field parts, then the closing
 * boundary, stores any Set-Cookie values back, and turns the response into a JavaScript string.
 * IOExceptions and this class's own exception become an error callback string instead.
 * onPostExecute, on the UI thread, loads that string into the WebView when it is non-null.
 */
package com.calmerix.libmoovweb.commands;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;

import com.calmerix.libmoovweb.Utilities;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance performs one request; all inputs are final and fixed in the constructor.
 */
final class MakeNetworkRequestUrlCommandAsyncTask extends AsyncTask<Void, Void, String> {
	private static final String LINE_END = "\r\n";
    private static final String TWO_HYPHENS = "--";
    private static final String TAG = "MWL-NetRequestHandl";
    

    /**
     * Supplies the random part of each request's multipart boundary.
     */
    private final Random boundaryGenerator = new Random();
    private final String urlServer;
    private final JSONObject fields;
    private final JSONObject dontFormatFields;
    private final WebView webView;
    private final String callback;
    /**
     * Maps each form field name to a content URI string; the URI is resolved to a file path before
     * upload.
     */
    private final JSONObject fileNames;
    private final Activity activity;
    /**
     * Used for the Referer and Origin headers.
     */
    private final URL referer;
    
    
    public MakeNetworkRequestUrlCommandAsyncTask(String urlServer, JSONObject fields, JSONObject dontFormatFields, JSONObject fileNames, 
    		WebView webView, String callback, Activity activity) throws MalformedURLException{
    	this.urlServer = urlServer;
    	this.fields = fields;
    	this.dontFormatFields = dontFormatFields;
    	this.fileNames = fileNames;
    	this.webView = webView;
    	this.callback = callback;
    	this.activity = activity;
    	// The referer is read here, on the thread that builds the task, rather than in
    	// doInBackground. A page URL that cannot be parsed makes the constructor throw
    	// MalformedURLException.
    	referer = new URL(webView.getUrl());
    }



	@Override
	protected String doInBackground(Void... params) {
		// Runs on a worker thread, so the network and file I/O stay off the UI thread.
		return postData();
	}

	
	@Override
	protected void onPostExecute(String wrapperJS) {
		super.onPostExecute(wrapperJS);
		if (Log.isLoggable(TAG, Log.VERBOSE))
    		Log.v(TAG, "Calling javascript " + wrapperJS);
		// wrapperJS is null when the request failed and no callback name was given, so nothing is
		// run.
		if (wrapperJS != null) {
			webView.loadUrl(wrapperJS);
		}
	}
	

    
    private String postData() {
        String wrapperJS = null;
        DataOutputStream dos = null;
        // Each random int is widened to long before Math.abs, so Integer.MIN_VALUE cannot stay
        // negative. Each value is then written in base 36; for example, -35 becomes 35 and then
        // "z".
        String boundary =  "----WebKitFormBoundary" + Long.toString(Math.abs((long) boundaryGenerator.nextInt()),36) + Long.toString(Math.abs((long) boundaryGenerator.nextInt()), 36) + Long.toString(Math.abs((long) boundaryGenerator.nextInt()), 36);

        //TODO: check is the \r\n is needed at the boundary level
        String first_boundary = TWO_HYPHENS + boundary + LINE_END;
        // The closing delimiter differs from the part delimiter by the trailing "--" before the
        // line end.
        String last_boundary = TWO_HYPHENS + boundary + TWO_HYPHENS + LINE_END;
        try {
            URL url = new URL(urlServer);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // Allow Inputs & Outputs
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            // Enable POST method
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Connection", "Keep-Alive");
            connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
            //Properties for mobile safari posts
            connection.setRequestProperty("Cache-Control", "max-age=0");
            connection.setRequestProperty("Referer", referer.toExternalForm());
            
            connection.setRequestProperty("Host", url.getPort() == -1 ? url.getHost() : url.getHost() + ":" + url.getPort());
            // Origin keeps only the referer's scheme and host; any port is dropped.
            connection.setRequestProperty("Origin", referer.getProtocol() + "://" + referer.getHost());
            
            CookieManager cookieManager = CookieManager.getInstance();
            String requestUrl = url.toExternalForm();
            // Cookies are looked up for the request URL, not the referer, so the POST carries the
            // target site's WebView cookies.
            String cookies = cookieManager.getCookie(requestUrl);
            if (cookies != null) {
                connection.setRequestProperty("Cookie", cookies);
            }
            
            // Output stream
            dos = new DataOutputStream(connection.getOutputStream());
            
            //add all the files to this datastreem
            addAllFiles(dos, first_boundary);
            //add all the fields to this datastream
            addAllFields(dos, first_boundary);
            //add the last boundary 
            dos.writeBytes(last_boundary);
            
            //We keep track of the cookies that we get for future requests
            Map<String, List<String>> headerFields = connection.getHeaderFields();
            // This runs after the body and last boundary are written, because reading the headers
            // makes the connection complete the request and fetch the response.
            for (Map.Entry<String, List<String>> header : headerFields.entrySet()) {
                // Header names are case-insensitive and not every connection folds their case
                if ("Set-Cookie".equalsIgnoreCase(header.getKey())) {
                    for (String strCookie : header.getValue()) {
                    	// Each Set-Cookie value is stored under the request URL, so later requests
                    	// through the WebView or this class send it.
                    	cookieManager.setCookie(requestUrl, strCookie);
                    }
                }
            }
            // Builds the success callback from the response code and body; a read or JSON failure
            // here goes to the error callback below.
            wrapperJS = createCallback(connection);
        } catch (IOException e) {
            Log.w(TAG, "Error processing POST request: " + e.getLocalizedMessage(), e);
            wrapperJS = createErrorCallback(e.getLocalizedMessage());
        } catch (MakeNetworkRequestUrlCommandException e) {
        	//TODO: Maybe we would like to create a special type for this errors?
        	Log.w(TAG, "Error processing POST request: " + e.getLocalizedMessage(), e);
            wrapperJS = createErrorCallback(e.getLocalizedMessage());
		} finally {
            // Close streams
        	if (dos != null) {
	            // The output stream is flushed and closed only after the response has been read.
	            // Errors here are swallowed so they cannot replace the callback string already
	            // built.
	            try {
	            	dos.flush();
	            } catch (IOException ignore) {
	                ignore.getMessage();
	            }
	            try {
	            	dos.close();
	            } catch (IOException ignore) {
	            	ignore.getMessage();
	            }	        
        	}
        }
        return wrapperJS;
    }
    
        /**
         * If any URI cannot be resolved or read, the exception stops the whole post before any
         * text field is written.
         */
        private void addAllFiles(DataOutputStream os, String first_boundary) throws MakeNetworkRequestUrlCommandException {
    	if (fileNames != null) {
    		Iterator it = fileNames.keys();
    		while (it.hasNext()) {
    			String fieldName = it.next().toString();
    			String fileUriStr = fileNames.optString(fieldName);
    			String fileUrl = getRealPathFromURI(Uri.parse(fileUriStr));
    			addOneFile(os, first_boundary, fieldName, fileUrl);
    		}
    	}
    }
    
    /**
     * The filename sent is the full local path, and Content-Type comes from the path's extension.
     * For example, "/x/photo.jpg" gives "jpg" and then "image/jpeg"; an unknown extension falls
     * back to application/octet-stream.
     */
    private void addOneFile(DataOutputStream os, String first_boundary, String fieldName, String fileUrl) throws MakeNetworkRequestUrlCommandException {
    	InputStream fileInputStream = null;
		try {
	    	MimeTypeMap myMime = MimeTypeMap.getSingleton();
			File file = new File(fileUrl);
	    	fileInputStream = new FileInputStream(file);
	    	os.writeBytes(first_boundary);
	    	os.writeBytes("Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\"" + file.toString() + "\"" + LINE_END);
	    	String ext = MimeTypeMap.getFileExtensionFromUrl(file.toString());
	    	String mimeType = myMime.getMimeTypeFromExtension(ext);
	    	if (mimeType != null) {
	    		os.writeBytes("Content-Type: " + mimeType);
	    	} else {
		        os.writeBytes("Content-Type: application/octet-stream");		        	
	    	}
	        // The blank line ends the part headers; the file bytes follow directly.
	        os.writeBytes(LINE_END + LINE_END);
	        // Each read asks for as many bytes as available() reports, capped at 1048576.
	        int bufferSize = Math.min(fileInputStream.available(), 1024*1024);
	        byte[] buffer = new byte[bufferSize];
	        int bytesRead = fileInputStream.read(buffer, 0, bufferSize);
	        // Copying stops once a read returns zero or -1.
	        while (bytesRead > 0) {
	        	os.write(buffer, 0, bytesRead);
	        	bufferSize = Math.min(fileInputStream.available(), 1024*1024);
	        	bytesRead = fileInputStream.read(buffer, 0, bufferSize);
	        }
	        // The CRLF ends this part's data before the next boundary.
	        os.writeBytes(LINE_END);        
		} catch (IOException e) {
			// Wrapping the IOException lets postData report it through the error callback with
			// this message.
			throw new MakeNetworkRequestUrlCommandException("ERROR: Procession file " + fileUrl, e);
		} finally {
			if (fileInputStream != null) {
				try {
					fileInputStream.close();
				} catch (IOException ignore) {
					ignore.getMessage();
				}
			}
		}
    }
    
    /**
     * Each field becomes its own text part. Spaces become '+', so "a b" is sent as "a+b", unless
     * the field name is a key of dontFormatFields.
     */
    private void addAllFields(DataOutputStream os, String first_boundary) throws IOException {
    	if (fields != null) {
    		Iterator it = fields.keys();
    		while (it.hasNext()) {
    			String fieldName = it.next().toString();
    			String field = fields.optString(fieldName);
    	    	os.writeBytes(first_boundary);
    	    	os.writeBytes("Content-Disposition: form-data; name=\"" + fieldName + "\""+ LINE_END + LINE_END);
    	    	if (dontFormatFields == null || !dontFormatFields.has(fieldName)) {
    	    		field = field.replace(' ', '+');
    	    	}
    	        os.writeBytes(field + LINE_END);
    		}
    	}
    }


    
	/**
	 * Converts the contents of an InputStream to a String.
	 */
	private String convertStreamToString(InputStream fin) {
		// InputStreamReader here uses the platform default charset to decode the body.
		BufferedReader r = new BufferedReader(new InputStreamReader(fin));
		StringBuilder total = new StringBuilder();
		char[] buffer = new char[4096];
		int read;
		try {
			// Reads in 4096-char chunks; if a read fails, the error is logged and the text
			// gathered so far is returned.
			while ((read = r.read(buffer)) != -1) {
				total.append(buffer, 0, read);
			}
		} catch (IOException e) {
			Log.e(TAG, "ERROR: Reading file", e);
		} 
		return total.toString();
	}

	
	
		/**
	 * Takes an URI of a file and converts it to a real path
	 * @param contentUri
	 * @return the path of the file
	 */
	private String getRealPathFromURI(Uri contentUri) throws MakeNetworkRequestUrlCommandException {
		String errorString;
		try {
			// Only the MediaStore DATA column is queried, since it holds the file-system path.
			String[] proj = { MediaStore.Images.Media.DATA };
			Cursor cursor = activity.managedQuery(contentUri, proj, null, null, null);
			// A null cursor, no rows, or a null DATA value all give the same user-facing message,
			// which postData passes to the error callback.
			if(cursor == null) {
				throw new MakeNetworkRequestUrlCommandException("Could not read the file.  Please try again later.");
			}
			int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			if(!cursor.moveToFirst() || cursor.isNull(column_index)) {
				throw new MakeNetworkRequestUrlCommandException("Could not read the file.  Please try again later.");
			}
			return cursor.getString(column_index);
		} catch(IllegalStateException e) {
			// IllegalStateException from the query or cursor is logged and rethrown with the URI
			// in the message.
			errorString = "ERROR: Getting the file from URL " + contentUri;
			Log.e(TAG, errorString, e);
			throw new MakeNetworkRequestUrlCommandException(errorString, e);
		}
	}

	
	/**
	 * Reads the response and builds the JavaScript that passes it to the callback
	 * @param response
	 * @return the wrapped JavaScript
	 */
	private String createCallback(HttpURLConnection response) throws MakeNetworkRequestUrlCommandException {
		String wrapperJS;
		InputStream is = null;
		try {
			int responseCode = response.getResponseCode();
			is = responseCode < HttpURLConnection.HTTP_BAD_REQUEST ? response.getInputStream() : response.getErrorStream();
			String bodyString = is != null ? convertStreamToString(is) : "";
			
			JSONObject responseJson = new JSONObject();
			responseJson.put("body", bodyString);
			responseJson.put("responseCode", responseCode);
			// Only a 302 adds a "location" key, and only when the header is present.
			if (responseCode == HttpURLConnection.HTTP_MOVED_TEMP) {
				String location = response.getHeaderField("Location");
				if (location != null)
					responseJson.put("location", location);
			}
			// The callback receives one object with "body", "responseCode" and, optionally,
			// "location".
			String js = callback + "(" + responseJson.toString() + ");";
			wrapperJS = Utilities.wrapJavaScript(TAG, "Error calling MakeNetworkRequest callback function", js);
		} catch (IOException e) {
			Log.e(TAG, "ERROR: reading the response", e);
			throw new MakeNetworkRequestUrlCommandException("ERROR: reading the response", e);
		} catch (JSONException e) {
			Log.e(TAG, "ERROR: creating JSON response", e);
			throw new MakeNetworkRequestUrlCommandException("ERROR: creating JSON response", e);
		} finally {
			if(is != null) {
				try {
					is.close();
				} catch(IOException ignore) {
					ignore.getMessage();
				}
			}
		}
		return wrapperJS;	
	}
	
	
	/**
	 * Builds the callback sending and error to the Javascript runtime, which onPostExecute runs
	 * @param errorMessage
	 * @return the wrapped JavaScript, or null when there is no callback
	 */
	protected String createErrorCallback(String errorMessage) {
		if(callback != null) {
			// JSONObject.quote escapes the message into a JS string literal; String.valueOf turns
			// a null message into "null".
			String js = callback + "({'error':" + JSONObject.quote(String.valueOf(errorMessage)) + "});";
			return Utilities.wrapJavaScript(TAG, "Error calling AndroidWebViewUrlCommand callback function", js);
		}
		return null;
	}
	
	
    /**
     * Carries messages that are logged and then passed to the JavaScript error callback.
     */
    private static class MakeNetworkRequestUrlCommandException extends Exception {

 		public MakeNetworkRequestUrlCommandException(String errorString, Throwable throwable) {
 			super(errorString, throwable);
		}

		public MakeNetworkRequestUrlCommandException(String errorString) {
			super(errorString);
		}
    }
}
