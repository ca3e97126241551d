/*
 * Answers the Cordova action "getIdentifiers" with one JSON object holding the device's
 * advertising id, its limit-ad-tracking flag and an attribution id read from a content provider.
 * execute routes the action to getIdentifiers, which runs both lookups on Cordova's thread pool.
 * There _getAdvertisingId builds the JSON object and _getAttributionId's string is added to it.
 * Each lookup catches its own expected failures, so a source that is unavailable leaves its keys
 * out rather than producing an error result.
 */
package com.torsarix.identifiers;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.LOG;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IdentifiersPlugin extends CordovaPlugin {

    private static final String LOG_TAG = "IdentifiersPlugin";

    public static final String ATTRIBUTION_ID_COLUMN_NAME = "aid";
    /**
     * The provider URI and the column name are used together in _getAttributionId, and the
     * projection asks for this one column only.
     */
    public static final Uri ATTRIBUTION_ID_CONTENT_URI = Uri.parse("content://com.facebook.katana.provider.AttributionIdProvider");

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {

        if (action.equals("getIdentifiers")) 
        {
            this.getIdentifiers(args, callbackContext);
            return true;
        } 

        return false;
    }

    private void getIdentifiers(final JSONArray args, final CallbackContext callbackContext) throws JSONException {
        // The advertising id call blocks while it connects to Play services and must stay off the
        // main thread, so the whole lookup is queued on the pool and the result is sent from
        // there.
        this.cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                
                JSONObject json = _getAdvertisingId();
                String attributionId = _getAttributionId();

                try { 
                    // When attributionId is null, put removes the key, so the JS side sees no
                    // attribution_id at all rather than a null value.
                    json.put("attribution_id", attributionId); 
                }
                catch ( JSONException e) { 
                    LOG.d("IdentifiersPlugin", e.getLocalizedMessage()); 
                }

                PluginResult result = new PluginResult(PluginResult.Status.OK, json);
                // Keeping the callback leaves the JS success handler registered after this single
                // OK result.
                result.setKeepCallback(true);
                callbackContext.sendPluginResult(result);
            }
          });        
    }

    private JSONObject _getAdvertisingId() {

        // Stays null when any of the three Play services failures below is caught, and the method
        // then returns an empty object.
        AdvertisingIdClient.Info adInfo = null;
        try 
        { 
            adInfo = AdvertisingIdClient.getAdvertisingIdInfo(this.cordova.getActivity().getApplicationContext());
        } 
        catch (IOException e) 
        {
            // Unrecoverable error connecting to Google Play services.
            Log.d(LOG_TAG, "IOException when trying to get Advertising Id Info: " + e.getMessage());
        }
        catch (GooglePlayServicesNotAvailableException e) 
        {
            // Google Play services is not available entirely.
            Log.d(LOG_TAG, "GooglePlayServicesNotAvailableException when trying to get Advertising Id Info: " + e.getMessage());
        }
        catch (GooglePlayServicesRepairableException e) 
        {
            //A recoverable connection error occurred.
            Log.d(LOG_TAG, "GooglePlayServicesRepairableException when trying to get Advertising Id Info: " + e.getMessage());
        }

        JSONObject json = new JSONObject();

        if (adInfo != null) 
        {
            try { 
                json.put("advertising_id", adInfo.getId());
                json.put("limit_ad_tracking", adInfo.isLimitAdTrackingEnabled()); 
            }
            catch ( JSONException e) { 
                LOG.d("IdentifiersPlugin", e.getLocalizedMessage()); 
            }
        }

        return json;
    }

    private String _getAttributionId() {

        ContentResolver contentResolver = this.cordova.getActivity().getApplicationContext().getContentResolver();
        String[] projection = new String[] {ATTRIBUTION_ID_COLUMN_NAME};
        // query returns null when no provider answers this URI, for example when the app that
        // provides it is not installed.
        Cursor cursor = contentResolver.query(ATTRIBUTION_ID_CONTENT_URI, projection, null, null, null);
        // A null cursor and an empty cursor both yield null; in the empty case the cursor is
        // closed before returning.
        if (cursor == null || !cursor.moveToFirst()) {
            if (cursor != null) {
                cursor.close();
            }
            return null;
        }

        // Only the first row is read, and the column index is looked up by name from the
        // one-column projection.
        String attributionId = cursor.getString(cursor.getColumnIndex(ATTRIBUTION_ID_COLUMN_NAME));
        cursor.close();

        return attributionId;
    }   

}
