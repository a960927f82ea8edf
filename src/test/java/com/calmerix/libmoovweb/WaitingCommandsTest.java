/*
 * Tests commands whose answer arrives later: lifecycle listeners, the contact picker, camera and
 * gallery pictures, the camera feature check and a multipart form post. A DeviceProvider serves
 * one configurable row for the contacts and media authorities, together with a small JPEG written
 * during setup. The activity is restarted, or rebuilt from saved state with the command's static
 * fields wiped, and results are sent back through onActivityResult. The form post goes to a real
 * loopback HTTP server, with AsyncTask work run inline so the answer is ready once the main looper
 * idles.
 */
package com.calmerix.libmoovweb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.CookieManager;

import com.calmerix.libmoovweb.commands.ActivityLifecycleUrlCommand;
import com.calmerix.libmoovweb.commands.ContactPickerUrlCommand;
import com.calmerix.libmoovweb.commands.MediaHandlerUrlCommand;
import com.calmerix.libmoovweb.example.ExampleActivity;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Commands that wait on another app or a server. */
public class WaitingCommandsTest extends ExampleAppTestBase {

    /** The device's contacts and media providers: one row, whose _data file it also serves. */
    public static final class DeviceProvider extends ContentProvider {
        /**
         * Maps column names to values for the single row. The tests fill it directly because
         * Robolectric creates the provider instance. It is static, so values one test puts in stay
         * for the later tests.
         */
        static final Map<String, String> ROW = new HashMap<String, String>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The row is built in the order of the requested projection, and columns the map lacks
            // are null.
            final MatrixCursor cursor = new MatrixCursor(projection);
            final Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                row[i] = ROW.get(projection[i]);
            }
            // A URI whose path ends in /0 gets an empty cursor. The form post test uses this to
            // make a file unreadable.
            if (!uri.getPath().endsWith("/0")) {
                cursor.addRow(row);
            }
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Every URI opens the same file: the JPEG whose path setup stored under the _data
            // column.
            return ParcelFileDescriptor.open(new File(ROW.get(MediaStore.Images.Media.DATA)),
                    ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Nothing is stored. The given URI is returned with the id 1 appended.
            return ContentUris.withAppendedId(uri, 1);
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * recreate replaces this controller, so later lifecycle calls go to the current activity.
     */
    private ActivityController<ExampleActivity> controller;

    @Before
    public void startExample() throws Exception {
        // The same provider class answers for both the contacts authority and the media authority.
        Robolectric.setupContentProvider(DeviceProvider.class, ContactsContract.AUTHORITY);
        Robolectric.setupContentProvider(DeviceProvider.class, MediaStore.AUTHORITY);
        final File photo = File.createTempFile("photo", ".jpg");
        photo.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // An 8x8 bitmap compressed as JPEG at quality 90 gives the provider a real image file
            // to serve.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Storing the path under the _data column is what lets openFile find the file and lets the
        // post name the file part.
        DeviceProvider.ROW.put(MediaStore.Images.Media.DATA, photo.getPath());
        controller = start(null);
    }

    /** Saves the activity's state, loses the command's static state, as the process would, and restores. */
    private void recreate(final Class<?> command) throws IllegalAccessException {
        shadowOf(webView).pushEntryToHistory("http://localhost/");
        final Bundle state = new Bundle();
        controller.saveInstanceState(state);
        // Every static non-final field of the command is reset, booleans to false and everything
        // else to null. Anything still pending afterwards must have come back from the saved
        // Bundle.
        for (final Field field : command.getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
                field.setAccessible(true);
                field.set(null, field.getType() == boolean.class ? Boolean.FALSE : null);
            }
        }
        // A new activity is started from the saved Bundle, and the fields of the base class now
        // refer to it.
        controller = start(null, state);
    }

    /** Stops and starts the activity again, and checks that each onStart callback was called. */
    private void assertOnStartAfterRestart(final String... callbacks) {
        // The recorder is installed before the restart, so only loads caused by the restart are
        // counted.
        final List<String> loads = recordLoads();
        controller.pause().stop().restart().start();
        // Idling lets the callback scripts posted during the restart run before they are checked.
        shadowOf(Looper.getMainLooper()).idle();
        for (final String callback : callbacks) {
            // The joined list is searched, so a callback passes wherever it appears among the
            // recorded loads.
            assertTrue(loads.toString(), loads.toString().contains(callback + "({'onStart':'true'});"));
        }
    }

    @Test
    public void onStartCallbacksRunAfterRestartAndSurviveRestore() throws Exception {
        // Both listeners register under different ids. The second one's success answer is the
        // latest load.
        open(v2("ActivityLifecycleUrlCommand/listenForLifecycleEvents", "{'id':'a','callback':'cbA','onStart':true}"));
        open(v2("ActivityLifecycleUrlCommand/listenForLifecycleEvents", "{'id':'b','callback':'cbB','onStart':true}"));
        assertLoaded("cbB({'success':'true'});");
        assertOnStartAfterRestart("cbA", "cbB");

        // Both listeners still get onStart after their static state is wiped, so they were kept in
        // the saved instance state.
        recreate(ActivityLifecycleUrlCommand.class);
        assertOnStartAfterRestart("cbA", "cbB");

        open(v2("ActivityLifecycleUrlCommand/listenForLifecycleEvents", "{'callback':'cb','onStart':true}"));
        assertLoaded("cb({'error':'The id parameter is mandatory'});");
    }

    @Test
    public void pickedContactAddressReachesThePage() throws Exception {
        // Fills the single row with the postal columns that the picker reads.
        DeviceProvider.ROW.put(StructuredPostal.STREET, "1 Main St");
        DeviceProvider.ROW.put(StructuredPostal.POSTCODE, "10115");
        DeviceProvider.ROW.put(StructuredPostal.CITY, "Berlin");
        DeviceProvider.ROW.put(StructuredPostal.COUNTRY, "Germany");
        DeviceProvider.ROW.put(StructuredPostal.CONTACT_ID, "12");
        DeviceProvider.ROW.put(StructuredPostal.DISPLAY_NAME, "Ann Lee");
        open(v2("ContactPickerUrlCommand/pickContactAddress", "{'callback':'onAddress'}"));
        final IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Constants.PICK_POSTAL_CONTACT, pick.requestCode);
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals(StructuredPostal.CONTENT_URI, pick.intent.getData());

        // The picker's static state is wiped before the result arrives, so the callback name has
        // to come back from the saved state.
        recreate(ContactPickerUrlCommand.class);
        // The literal request code must equal the Constants.PICK_POSTAL_CONTACT checked above, or
        // the result does not reach the picker.
        shadowOf(activity).callOnActivityResult(2, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://com.android.contacts/data/40")));
        // The row's columns appear under these JSON keys, in this order, with the contact id as
        // _postalContactID.
        assertLoaded("onAddress({\"street\":\"1 Main St\",\"ZIP\":\"10115\",\"city\":\"Berlin\","
                + "\"country\":\"Germany\",\"_postalContactID\":\"12\",\"fullName\":\"Ann Lee\"});");

        // A cancel with no data intent answers canceled to the same callback.
        shadowOf(activity).callOnActivityResult(2, Activity.RESULT_CANCELED, null);
        assertLoaded("onAddress({'canceled':'true'});");
    }

    @Test
    public void cameraPictureReachesThePageAsJpegAfterRestore() throws Exception {
        // With base64 set to true, the answer carries the picture's bytes as well as its URI.
        open(v2("MediaHandlerUrlCommand/takePicture", "{'callback':'onPhoto','base64':true}"));
        final IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Constants.TAKE_PICTURE, camera.requestCode);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The answer must name this same output URI that the camera intent carries.
        final Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);

        recreate(MediaHandlerUrlCommand.class);
        // The literal 3 must equal Constants.TAKE_PICTURE. No data intent is passed because the
        // picture goes to the output URI.
        shadowOf(activity).callOnActivityResult(3, Activity.RESULT_OK, null);
        final String js = lastLoaded();
        // Cuts the JSON object out of the loaded script. For "onPhoto( {...})}catch(e){...}", the
        // start index + 2 skips "( " and the end stops before ")}catch" from the try/catch
        // wrapper.
        final JSONObject answer = new JSONObject(js.substring(js.indexOf("( {") + 2, js.indexOf(")}catch")));
        assertEquals(output.toString(), answer.getString("imageURI"));
        final byte[] jpeg = Base64.decode(answer.getString("src"), Base64.DEFAULT);
        // Each byte is masked with 0xFF so a negative Java byte does not sign-extend, and the
        // first two bytes are combined big-endian into one value.
        assertEquals(0xFFD8, ((jpeg[0] & 0xFF) << 8) | (jpeg[1] & 0xFF));
    }

    @Test
    public void galleryPictureOrCancelReachesThePage() {
        open(v2("MediaHandlerUrlCommand/browseGallery", "{'callback':'onPick'}"));
        final IntentForResult gallery = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Constants.PICK_PICTURE_FROM_GALLERY, gallery.requestCode);
        assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
        assertEquals("image/*", gallery.intent.getType());
        // receiveResult matches the result to the started intent, so no request code has to be
        // given.
        shadowOf(activity).receiveResult(gallery.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/9")));
        // The slashes of the URI come back escaped as \/, which is how JSONObject writes them.
        assertLoaded("onPick( {\"imageURI\":\"content:\\/\\/media\\/external\\/images\\/media\\/9\"})");

        open(v2("MediaHandlerUrlCommand/browseGallery", "{'callback':'onCancel'}"));
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        assertLoaded("onCancel({'canceled':'true'});");
    }

    @Test
    public void hasCameraAnswersTheDevicesFeature() {
        // The camera feature is switched off and then on, and hasCamera answers each state as a
        // JSON boolean.
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, false);
        open(v2("MediaHandlerUrlCommand/hasCamera", "{'callback':'cb'}"));
        assertLoaded("cb({'response': false})");
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        open(v2("MediaHandlerUrlCommand/hasCamera", "{'callback':'cb'}"));
        assertLoaded("cb({'response': true})");
    }

    /**
     * The default form has two fields, one of them marked not to be formatted, and one file URI
     * that the provider serves.
     */
    private void post(final String serverUrl) {
        post(serverUrl, "'fields':{'name':'Ann Lee','note':'a b'},'dontFormatFields':{'note':true},"
                + "'files':{'photo':'content://media/external/images/media/7'}");
    }

    /** Posts the form from the page at the base URL and lets the answer reach the main looper. */
    private void post(final String serverUrl, final String form) {
        // This page is loaded first, and the request sends it as its Referer header.
        webView.loadUrl("http://localhost/shop");
        open(v2("MakeNetworkRequestUrlCommand/post", "{'serverUrl':'" + serverUrl + "','callback':'cb'," + form + "}"));
        // Idling lets the answer posted back to the main looper load before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void formPostSendsFieldsFileAndCookiesAndAnswersThePage() throws Exception {
        // The server handler fills this with the body, Referer and Cookie of the most recent
        // request.
        final Map<String, String> seen = new HashMap<String, String>();
        // Port 0 makes the system pick a free port, which is read back below to build the URL.
        final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // The body is decoded as ISO-8859-1, so each byte maps to one char and the JPEG bytes
            // can be compared as a string.
            seen.put("body", new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1));
            seen.put("Referer", exchange.getRequestHeaders().getFirst("Referer"));
            seen.put("Cookie", exchange.getRequestHeaders().getFirst("Cookie"));
            exchange.getResponseHeaders().add("Set-Cookie", "cart=42");
            // The /moved path answers 302 with a Location header, and every other path answers
            // 200.
            final boolean moved = exchange.getRequestURI().getPath().equals("/moved");
            if (moved) {
                exchange.getResponseHeaders().add("Location", "https://127.0.0.1/done");
            }
            final byte[] answer = "thanks".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(moved ? 302 : 200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        final String url = "http://127.0.0.1:" + server.getAddress().getPort();
        // AsyncTask work runs on the calling thread, so the request finishes inside post.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        try {
            CookieManager.getInstance().setCookie(url, "session=abc");
            post(url + "/form");
            final String body = seen.get("body");
            // The formatted field is form-encoded, so the space becomes +, while the field listed
            // in dontFormatFields is sent as it is.
            assertTrue(body, body.contains("name=\"name\"\r\n\r\nAnn+Lee\r\n"));
            assertTrue(body, body.contains("name=\"note\"\r\n\r\na b\r\n"));
            final String photo = DeviceProvider.ROW.get(MediaStore.Images.Media.DATA);
            // The file part's filename is the file's path from the provider's _data column, and
            // the part holds the file's raw bytes.
            assertTrue(body, body.contains("name=\"photo\"; filename=\"" + photo + "\""));
            assertTrue(body.contains(new String(Files.readAllBytes(new File(photo).toPath()), StandardCharsets.ISO_8859_1)));
            assertEquals("http://localhost/shop", seen.get("Referer"));
            // The cookie set for the server URL is sent with the request, and the Set-Cookie from
            // the answer is stored in the CookieManager.
            assertTrue(seen.get("Cookie").contains("session=abc"));
            assertTrue(CookieManager.getInstance().getCookie(url).contains("cart=42"));
            assertLoaded("cb({\"body\":\"thanks\",\"responseCode\":200});");

            // The redirect is not followed: the page gets the 302 and its Location.
            post(url + "/moved");
            assertLoaded("\"responseCode\":302,\"location\":\"https:\\/\\/127.0.0.1\\/done\"}");

            post(url + "/form", "'fields':{'name':'Ann Lee'}");
            assertTrue(seen.get("body"), seen.get("body").contains("Ann+Lee"));
            assertLoaded("cb({\"body\":\"thanks\",\"responseCode\":200});");
            // The /0 URI gets an empty cursor from the provider, so the file cannot be read and
            // the page gets this error.
            post(url + "/form", "'files':{'photo':'content://media/external/images/media/0'}");
            assertLoaded("cb({'error':\"Could not read the file.  Please try again later.\"});");
        } finally {
            server.stop(0);
        }
        // Once the server has stopped, the post fails and the page still gets an error answer.
        post(url + "/form");
        assertLoaded("cb({'error':");
    }
}
