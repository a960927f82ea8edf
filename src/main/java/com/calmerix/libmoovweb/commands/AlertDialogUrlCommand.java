/*
 * Shows a native list dialog whose entries come from the command's JSON parameters and reports the
 * tapped entry back to page script. exec dispatches on the inherited methodName. displayAlert
 * builds the entry list from otherButtons, whose format depends on the inherited version, plus an
 * optional cancelButton. It hands that same list to AlertDialogOnClickListener, so a tapped index
 * maps back to its title.
 */
package com.calmerix.libmoovweb.commands;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.calmerix.libmoovweb.AbstractURLCommandV2;
import com.calmerix.libmoovweb.Utilities;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AlertDialogUrlCommand extends AbstractURLCommandV2 {

    private static final String TAG = "MWL-CommAlert";

    @Override
    public final void exec(WebView view, WebViewClient webViewClient) {
        if (Log.isLoggable(TAG, Log.INFO)) {
            Log.i(TAG, "Calling AlertDialogUrlCommand " + toString());
        }

        // Only "displayAlert" is handled; any other method name is just logged when WARN logging
        // is enabled for the tag.
        if ("displayAlert".equals(methodName)) {
            displayAlert(view);
        } else if (Log.isLoggable(TAG, Log.WARN)) {
            Log.w(TAG, "Unknown method: " + methodName);
        }
    }

    private void displayAlert(WebView view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());

        String message = parameterJSON.optString("message");
        // The message parameter becomes the dialog title; the entries are set as list items below
        // it, not as positive or negative buttons.
        builder.setTitle(message);


        List<String> allButtonItems = new ArrayList<String>();

        // Version 1 takes a comma-separated string, so "OK,Later" gives OK and Later; String.split
        // keeps inner empty tokens, so "A,,B" yields an empty middle entry. Version 2 takes a JSON
        // array and drops empty strings. Any other version adds no entries here.
        if (version == 1) {
            String otherButtons = parameterJSON.optString("otherButtons");
            if (otherButtons != null && !"".equals(otherButtons)) {
                String[] tokens = otherButtons.split(",");
                for (String s : tokens) {
                    allButtonItems.add(s);
                }
            }

        } else if (version == 2) {
            JSONArray otherButtons = parameterJSON.optJSONArray("otherButtons");
            if (otherButtons != null) {
                for (int i = 0; i < otherButtons.length(); i++) {
                    String s = otherButtons.optString(i);
                    if (!"".equals(s)) {
                        allButtonItems.add(s);
                    }
                }
            }
        }


        String cancel = parameterJSON.optString("cancelButton");

        // The cancel title is appended last, so it always gets the highest index. Its presence
        // also decides whether the dialog can be cancelled with back.
        if (cancel != null && !"".equals(cancel)) {
            builder.setCancelable(true);
            allButtonItems.add(cancel);

        } else {
            builder.setCancelable(false);
        }

        String callback = parameterJSON.optString("callback");

        // Row order equals list order. With otherButtons "OK,Later" and cancelButton "Cancel",
        // tapping the third row gives which = 2, and the listener reads "Cancel".
        DialogInterface.OnClickListener listener = new AlertDialogOnClickListener(view, allButtonItems, callback);

        builder.setItems(allButtonItems.toArray(new String[allButtonItems.size()]), listener);

        AlertDialog alert = builder.create();
        alert.show();
    }



    /**
     * Keeps the same list that was given to the dialog, so the click index can be turned back into
     * a title.
     */
    private static final class AlertDialogOnClickListener implements DialogInterface.OnClickListener {

        private final WebView view;
        private final List<String> allButtonItems;
        private final String callback;

        AlertDialogOnClickListener(WebView view, List<String> allButtonItems, String callback) {
            this.view = view;
            this.allButtonItems = allButtonItems;
            this.callback = callback;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {

            // The button title is quoted so that quotes in it cannot break the script
            String js =  callback + "({clickedButtonTitle: " + JSONObject.quote(allButtonItems.get(which)) + "})";
            // The call is built as callback({clickedButtonTitle: "..."}). The wrapped script is
            // loaded as a URL into the same WebView, and only then is the dialog dismissed.
            String wrapperJS = Utilities.wrapJavaScript(TAG, "Error calling AlertDialogURLCommmand callback function", js);
            if (Log.isLoggable(TAG, Log.VERBOSE)) {
                Log.v(TAG, "Calling javascript " + wrapperJS);
            }
            view.loadUrl(wrapperJS);

            dialog.dismiss();
        }

    }

}
