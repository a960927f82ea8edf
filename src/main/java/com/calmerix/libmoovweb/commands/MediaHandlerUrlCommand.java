package com.calmerix.libmoovweb.commands;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.calmerix.libmoovweb.AbstractURLCommandV2;
import com.calmerix.libmoovweb.Constants;
import com.calmerix.libmoovweb.Utilities;
import com.calmerix.libmoovweb.utils.WebViewExecutionHandler;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class MediaHandlerUrlCommand extends AbstractURLCommandV2 {
	private static final String TAG = "MWL-MediaCmd";
	private static String mCallBack;
	private static Uri takePictureUri;
	private static final String SAVE_MEDIA_HANDLER = "SAVE_MEDIA_HANDLER";
	private static final String SAVE_CALLBACK_BUNDLE = "SAVE_CALLBACK_BUNDLE";
	private static final String SAVE_PICTURE_URI_BUNDLE = "SAVE_PICTURE_URI_BUNDLE";
	private static final int JPEG_QUALITY = 50;
	private static boolean base64;

	/**
	 * Executes the command
	 */
	@Override
	public void exec(WebView webView, WebViewClient webviewClient) {
		if (Log.isLoggable(TAG, Log.INFO))
			Log.i(TAG, "Calling MediaHandlerUrlCommand " + this.toString());
		if ("takePicture".equals(methodName)) {
			takePicture();
		} else if("browseGallery".equals(methodName)) {
			browseGallery();
		} else if("hasCamera".equals(methodName)) {
			hasCamera(webView);
		} else {
			// TODO: do we need to make a callback to tell the JS that we did not manage the request?
			if(Log.isLoggable(TAG, Log.WARN))
				Log.w(TAG, "Unknown method: " + methodName);
		}
	}

	/**
	 * Takes a picture and stores the information for the callback
	 */
	private void takePicture() {
		// Take picture: --android.media.action.VIDEO_CAPTURE for video
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.TITLE, "new-photo-name.jpg");
		values.put(MediaStore.Images.Media.DESCRIPTION, "Image capture by camera");
		takePictureUri = rootActivity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra( MediaStore.EXTRA_OUTPUT, takePictureUri);
		mCallBack = parameterJSON.optString("callback");
		base64 = parameterJSON.optBoolean("base64", false);
		rootActivity.startActivityForResult(intent, Constants.TAKE_PICTURE);
	}

	/**
	 * Pick a photo from the gallery
	 */
	private void browseGallery() {      
        Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        i.setType("image/*");
        mCallBack = parameterJSON.optString("callback");
		base64 = parameterJSON.optBoolean("base64", false);
        rootActivity.startActivityForResult(i, Constants.PICK_PICTURE_FROM_GALLERY);
    }
	
	/**
	 * Checks if the device has a camera or not
	 * @param webView
	 */
	private void hasCamera(WebView webView) {
		String callback = parameterJSON.optString("callback");
		if(callback != null) {
			boolean output = webView.getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
			String js = callback + "({'response': " + output + "})";
        	String wrapperJS = Utilities.wrapJavaScript(TAG, "Error calling hasCamera function", js);
        	if (Log.isLoggable(TAG, Log.VERBOSE))
        		Log.v(TAG, "Calling javascript " + wrapperJS);
        	webView.loadUrl(wrapperJS);
		}
	}
	
	/**
	 * Process the picture taking callback, that is, the user has finished taking the picture.
	 * @param webView
	 */
	public static void processTakePictureCallback(WebView webView) {
		processSuccess(webView, takePictureUri);
		//cleanup
		mCallBack = null;
		takePictureUri = null;
	}
	
	/**
	 * The user cancelled the picture task, execute error callback
	 * @param webView
	 */
	public static void processCancelledTakePictureCallback(WebView webView) {
		processCancelled(webView);
		//cleanup
		mCallBack = null;
		takePictureUri = null;
	}

	/**
	 * Process the browse gallery callback, that is, the user has chose a photo from the gallery.
	 * @param webView
	 * @param imageUri
	 */
    public static void processBrowseGallery(WebView webView, Uri imageUri) {
        Log.e(TAG, "processBrowseGallery webView = " + webView + " imageUri = " + imageUri);
        processSuccess(webView, imageUri);
		//cleanup
		mCallBack = null;
		takePictureUri = null;
    }
    
    /**
     * The user cancelled the browse gallery task, execute error callback
     * @param webView
     */
    public static void processCancelledBrowseGalleryCallback(WebView webView) {
    	processCancelled(webView);
		//cleanup
		mCallBack = null;
		takePictureUri = null;
    }

	/**
     * Process the callback after done with taking picture / browsing gallery.
	 */
	protected static void processSuccess(WebView webView, Uri imageUri) {
		if (mCallBack != null && imageUri != null) {
			Map<String, String> data = new HashMap<String, String>(2);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
				if(base64) {
					ContentResolver cr = webView.getContext().getContentResolver();
		       		Bitmap image = null;
		       		try {
		       			try {
		       				image = MediaStore.Images.Media.getBitmap(cr, imageUri);
		       			} catch (FileNotFoundException e) {
		       				// Could not find the file, try reading it through an input stream instead
		       				InputStream in = cr.openInputStream(imageUri);
		       				try {
		       					image = BitmapFactory.decodeStream(in);
		       				} finally {
		       					if (in != null) {
		       						in.close();
		       					}
		       				}
		       			}
		       		} catch (IOException e) {
		       	        Log.w(TAG, "The image could not be open, no image will be passed to the WebView", e);
		       	        data.put("error", "Could not open selected image");
		       		} catch (OutOfMemoryError e) {
		       			Log.e(TAG, "The application runed out of memory processing the image, no image will be passed to the WebView");
		       			data.put("error", "Could not process the images");
		       		}
		       		if(image != null) {
		       			ByteArrayOutputStream os = new ByteArrayOutputStream();
		       			try {
		       				if(image.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, os)) {
		       					byte[] imageEncoded = Base64.encode(os.toByteArray(), Base64.DEFAULT);
		       					String imageString = new String(imageEncoded);
		       					data.put("src", imageString);
		       				}
		       			} catch (OutOfMemoryError e) {
		       				Log.e(TAG, "The application runed out of memory processing the image, no image will be passed to the WebView");
		       				data.put("error", "Could not process the images");
		       			} finally {
		       				try { os.close(); } catch (IOException ignore) { ignore.getMessage(); }
		       			}
		       		}
				}
			} else {
		      	data.put("error", "No base64 encoding available prior to 2.2");
		    }
			//always send where the file is stored
			data.put("imageURI", imageUri.toString());
			JSONObject json = new JSONObject(data);
			String jsonString = json.toString();
			String js = mCallBack + "( " + jsonString+ ")";
			String wrapperJS = Utilities.wrapJavaScript(TAG, "Error calling processTakePictureCallback function", js);
			if(Log.isLoggable(TAG, Log.VERBOSE))
				Log.v(TAG, "Calling javascript " + wrapperJS);
			WebViewExecutionHandler.executeJavaScriptWhenReady(webView, wrapperJS);
		}
	}
	
	/**
	 * executes the callback sending an error to the JS
	 * @param webView
	 */
	protected static void processCancelled(WebView webView) {
		if (mCallBack != null) {
			String js = mCallBack + "({'canceled':'true'});";
			String wrapperJS = Utilities.wrapJavaScript(TAG, "Error calling processCancelledTakePictureCallback function", js);
			if(Log.isLoggable(TAG, Log.VERBOSE))
				Log.v(TAG, "Calling javascript " + wrapperJS);
			WebViewExecutionHandler.executeJavaScriptWhenReady(webView, wrapperJS);
		}
	}
	
	/**
	 * Saves the state of the camera to handler the state when application goes into onDestroy state
	 * @param outState
	 */
	public static void saveState(Bundle outState) {
		final Bundle localBundle = new Bundle(3);
		localBundle.putString(SAVE_CALLBACK_BUNDLE, mCallBack);
		localBundle.putParcelable(SAVE_PICTURE_URI_BUNDLE, takePictureUri);
		localBundle.putBoolean("SAVE_PICTURE_BASE64", base64);
		outState.putBundle(SAVE_MEDIA_HANDLER, localBundle);
	}

	/**
	 * Restore the the camera to handler the state when application goes into onCreate state
	 * @param outState
	 */
	public static void restoreState(Bundle outState) {
		final Bundle localBundle = outState.getBundle(SAVE_MEDIA_HANDLER);
		if(localBundle != null) {
			mCallBack = localBundle.getString(SAVE_CALLBACK_BUNDLE);
			takePictureUri = localBundle.getParcelable(SAVE_PICTURE_URI_BUNDLE);
			base64 = localBundle.getBoolean("SAVE_PICTURE_BASE64");
		}
	}
}
