/*
 * Makes host-app calls to each guarded platform API: camera open and capture, content queries,
 * secure settings, location updates, logging, MediaStore original URIs and WebView loads. Each
 * method calls the platform through the Context given at construction and hands results back
 * unchanged, so the tests can compare what came back with what a guard should produce. The class's
 * package, com.example.hostapp, is the name the tests place on exception lists.
 */
package com.example.hostapp;

import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationRequest;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;

/** The part of the example host app that makes the sensitive calls, and logs what came back. */
public class GuardedCalls {

    private static final String TAG = "HostApp";

    private final Context context;

    public GuardedCalls(Context context) {
        this.context = context;
    }

    /**
     * Handler form of openCamera. The outcome arrives through the callback on the handler's
     * thread, not as a return value.
     */
    public void useCamera(String cameraId, CameraDevice.StateCallback callback, Handler handler)
            throws CameraAccessException {
        context.getSystemService(CameraManager.class).openCamera(cameraId, callback, handler);
    }

    /**
     * Executor form of the same call; the executor decides where the callback runs.
     */
    public void useCamera(String cameraId, Executor executor, CameraDevice.StateCallback callback)
            throws CameraAccessException {
        context.getSystemService(CameraManager.class).openCamera(cameraId, executor, callback);
    }

    /**
     * Issues one capture through each of the four capture methods in a fixed order and returns
     * their sequence ids in that same order. The request and callback are passed through as given,
     * and the two Handler forms get null.
     */
    public int[] captureAll(CameraCaptureSession session, CaptureRequest request, Executor executor,
                            CameraCaptureSession.CaptureCallback callback) throws CameraAccessException {
        List<CaptureRequest> requests = Collections.singletonList(request);
        int[] sequenceIds = {
                session.capture(request, callback, null),
                session.captureBurst(requests, callback, null),
                session.captureBurstRequests(requests, executor, callback),
                session.captureSingleRequest(request, executor, callback)
        };
        Log.d(TAG, "capture sequence ids: " + Arrays.toString(sequenceIds));
        return sequenceIds;
    }

    /** Runs the query in its three forms, and answers the cursors that came back. */
    public Cursor[] query(Uri uri) {
        ContentResolver resolver = context.getContentResolver();
        // Makes one call per overload, taking four, five and six arguments, all with a null
        // projection and null filters. An entry is null when the resolver answers no cursor.
        Cursor[] cursors = {
                resolver.query(uri, null, null, null),
                resolver.query(uri, null, null, null, null),
                resolver.query(uri, null, null, null, null, null)
        };
        Log.d(TAG, "query " + uri + ": " + Arrays.toString(cursors));
        return cursors;
    }

    /**
     * The tests read ANDROID_ID and other keys through this method. They expect a zeroed
     * ANDROID_ID when the DeviceIdentifiers check blocks the read.
     */
    public String readSecureSetting(String name) {
        String value = Settings.Secure.getString(context.getContentResolver(), name);
        Log.d(TAG, name + " read: " + value);
        return value;
    }

    /**
     * Registers the same listener three times, through the plain, Looper and Executor forms, each
     * with a 1000 ms interval and a 1 m minimum distance. One call here is therefore three
     * location requests.
     */
    public void requestLocationUpdates(String provider, LocationListener listener, Executor executor) {
        LocationManager locationManager = context.getSystemService(LocationManager.class);
        locationManager.requestLocationUpdates(provider, 1000L, 1f, listener);
        locationManager.requestLocationUpdates(provider, 1000L, 1f, listener, Looper.getMainLooper());
        locationManager.requestLocationUpdates(provider, 1000L, 1f, executor, listener);
    }

    /**
     * PendingIntent form, built from a LocationRequest with a 1000 ms interval.
     */
    public void requestLocationUpdates(String provider, PendingIntent intent) {
        context.getSystemService(LocationManager.class).requestLocationUpdates(
                provider, new LocationRequest.Builder(1000L).build(), intent);
    }

    /**
     * Writes the same message at error, verbose, info, warn and debug, in that order, which the
     * logging test checks.
     */
    public void logEverywhere(String tag, String message) {
        Log.e(tag, message);
        Log.v(tag, message);
        Log.i(tag, message);
        Log.w(tag, message);
        Log.d(tag, message);
    }

    /**
     * MediaStore.setRequireOriginal answers a copy of photo with the require-original query
     * parameter added. The result is logged and handed back so tests can see whether it was left
     * unchanged.
     */
    public Uri requireOriginal(Uri photo) {
        Uri uri = MediaStore.setRequireOriginal(photo);
        Log.d(TAG, "setRequireOriginal answered " + uri);
        return uri;
    }

    public void loadUrl(WebView webView, String url) {
        // The settings are read after loadUrl, so the logged flags show their state once the load
        // call has returned.
        webView.loadUrl(url);
        WebSettings settings = webView.getSettings();
        Log.d(TAG, "loaded " + url + " with file access " + settings.getAllowFileAccess()
                + ", from file URLs " + settings.getAllowFileAccessFromFileURLs()
                + ", universal " + settings.getAllowUniversalAccessFromFileURLs());
    }
}
