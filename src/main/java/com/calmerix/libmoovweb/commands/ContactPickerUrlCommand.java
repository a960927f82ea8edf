/*
 * Lets page script pick a postal address from the device contacts and receive its fields as JSON.
 * exec requires READ_CONTACTS and launches the system picker. The picked result comes back later
 * through the static processPostalCallback or processCancelledPostalCallback, so the callback name
 * is kept in a static field between the two halves. saveState and restoreState copy that field
 * into and out of a Bundle, so it can be carried across recreation of the host activity.
 */
package com.calmerix.libmoovweb.commands;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.calmerix.libmoovweb.AbstractURLCommandV2;
import com.calmerix.libmoovweb.Constants;
import com.calmerix.libmoovweb.Utilities;
import com.calmerix.libmoovweb.utils.WebViewExecutionHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class ContactPickerUrlCommand extends AbstractURLCommandV2 {    
    private static final String TAG = "MWL-AddressBook";
    private static final String SAVE_CONTACT_PICKER_CALLBACK = "SAVE_CONTACT_PICKER_CALLBACK";
    /**
     * Callback name from the last pick request, shared by all instances. Neither processing method
     * clears it, so a later result reuses the last name.
     */
    private static String mCallBack;
    
    
    @Override
    public void exec(WebView view, WebViewClient webViewClient) {
        if (Log.isLoggable(TAG, Log.INFO)) {
            Log.i(TAG, "Calling AddressBookUrlCommand " + toString());
        }
        
        String packageName = rootActivity.getPackageName();
        PackageManager mgr = rootActivity.getPackageManager();
        // Without the permission nothing is launched and no callback is ever called; at most a
        // warning is logged.
        if(mgr.checkPermission(Manifest.permission.READ_CONTACTS, packageName)==PackageManager.PERMISSION_GRANTED) {                   
            if ("pickContactAddress".equals(methodName)) {                
                pickContactAddress();                       
            } else if (Log.isLoggable(TAG, Log.WARN)) {
                Log.w(TAG, "Unknown method: " + methodName);
            }            
        } else  if (Log.isLoggable(TAG, Log.WARN)) {
            Log.w(TAG, "The package does not have permision to access the contacts");
        }          
    }
    
    private void pickContactAddress() 
    {    
        // The picker lists structured postal addresses, so the returned URI points at one postal
        // data row.
        Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_URI);   
        mCallBack = parameterJSON.optString("callback");
        // The callback name is stored before the picker starts, because the result arrives later
        // in rootActivity's onActivityResult under the request code Constants.PICK_POSTAL_CONTACT.
        rootActivity.startActivityForResult(intent, Constants.PICK_POSTAL_CONTACT);  
    }
    
    /**
     * Queries the picked URI for the seven address columns, copies the first row into a JSON
     * object and calls the stored callback with it. With no stored callback nothing runs. A null
     * cursor or an empty result still calls back, with {}.
     */
    public static void processPostalCallback(Activity activity, WebView webView, Uri contactUri) 
    {
        if (Log.isLoggable(TAG, Log.INFO)) {
            Log.i(TAG, "Calling processPostalCallback callbackFunction=" + mCallBack + " contactUri=" + contactUri);
        }
        if(mCallBack != null) 
        {
            JSONObject jsonObject = new JSONObject();
            String[] postalListOfColumns = new String[] {StructuredPostal.STREET, StructuredPostal.POSTCODE, 
                    StructuredPostal.CITY, StructuredPostal.COUNTRY, StructuredPostal.REGION, StructuredPostal.CONTACT_ID, 
                    StructuredPostal.DISPLAY_NAME};       
            
            // managedQuery ties the cursor to the activity's lifecycle. The projection lists every
            // column that addParameter later looks up, so getColumnIndexOrThrow finds each one.
            Cursor cursorPostal = activity.managedQuery(contactUri, postalListOfColumns, null, null, null);
            if(cursorPostal != null) { 
                if (Log.isLoggable(TAG, Log.VERBOSE)) {
                    Log.v(TAG, "Postal Cursor Not null. Count="+cursorPostal.getCount());
                }                    
                try {                           
                    // Only the first row is read, and columns are renamed for the page. A row
                    // holding only a city and a postcode gives an object with just the ZIP and
                    // city keys.
                    if (cursorPostal.moveToNext()) 
                    {
                        addParameter(jsonObject, cursorPostal, "street", StructuredPostal.STREET);
                        addParameter(jsonObject, cursorPostal, "ZIP", StructuredPostal.POSTCODE);
                        addParameter(jsonObject, cursorPostal, "city", StructuredPostal.CITY);
                        addParameter(jsonObject, cursorPostal, "country", StructuredPostal.COUNTRY);
                        addParameter(jsonObject, cursorPostal, "state", StructuredPostal.REGION);
                        addParameter(jsonObject, cursorPostal, "_postalContactID", StructuredPostal.CONTACT_ID);
                        addParameter(jsonObject, cursorPostal, "fullName", StructuredPostal.DISPLAY_NAME);
                    }
                } finally {
                    Log.v(TAG, "cursorPostal in finally");
                }
            }  
       
            String js =  mCallBack + "(" + jsonObject.toString() + ");"; 
            String wrapperJS = Utilities.wrapJavaScript(TAG, "Error calling processPostalCallback function", js);
            if (Log.isLoggable(TAG, Log.VERBOSE)) {
                Log.v(TAG, "Calling javascript " + wrapperJS);
            }
            WebViewExecutionHandler.executeJavaScriptWhenReady(webView, wrapperJS);                        
        } else {
            Log.i(TAG, "No callback function name was provided");
        }
    }
    
    /**
     * A null column value adds no key, so the page sees a missing field rather than null.
     * accumulate would turn a repeated key into an array, but each key is added once per row here.
     */
    private static void addParameter(JSONObject jsonObject, Cursor cursor, String parameter, String column) {
        String value = cursor.getString(cursor.getColumnIndexOrThrow(column));    
        if( value != null) {
            try {
                jsonObject.accumulate(parameter, value);
            } catch (JSONException e) {
                Log.e(TAG, "Error adding json parameter", e);
            }   
        }        
    }    
    
    /**
     * Tells the page the pick was cancelled by passing {'canceled':'true'} to the stored callback;
     * it does nothing when no callback is stored.
     */
    public static void processCancelledPostalCallback(WebView webView) {
        if (Log.isLoggable(TAG, Log.INFO)) {
            Log.i(TAG, "Calling processCancelledPostalCallback callbackFunction=" + mCallBack);
        }
        if(mCallBack != null) {
            String js =  mCallBack + "({'canceled':'true'});"; 
            String wrapperJS = Utilities.wrapJavaScript(TAG, "Error calling processCancelledPostalCallback function", js);
            if (Log.isLoggable(TAG, Log.VERBOSE)) {
                Log.v(TAG, "Calling javascript " + wrapperJS);
            }    
            WebViewExecutionHandler.executeJavaScriptWhenReady(webView, wrapperJS);                        
        }
    }
    
    /**
     * Pairs with restoreState. If the static field is lost because the process restarted and
     * nothing is restored, mCallBack stays null and processPostalCallback only logs.
     */
    public static void saveState(Bundle bundle) {
        bundle.putString(SAVE_CONTACT_PICKER_CALLBACK, mCallBack);
    }
    
    public static void restoreState(Bundle bundle) {
        mCallBack = bundle.getString(SAVE_CONTACT_PICKER_CALLBACK);        
    }    
}
