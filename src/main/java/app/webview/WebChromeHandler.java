/*
 * Connects WebView chrome events to the hosting activity. Progress and fullscreen video go to the
 * ChromeListener, file inputs launch a system chooser that may also offer a camera capture, and
 * page media and geolocation requests are checked against runtime permissions. Permission and
 * geolocation callbacks are posted to the UI thread, then parked in pendingPermissionRequest or
 * pendingGeoCallback while a system permission dialog runs. The requestingPermission flag keeps a
 * second system request from starting while one is outstanding. The activity must forward its
 * results to onRequestPermissionsResult and handleFileChooserResult, and call
 * clearPendingPermissions to drop parked requests.
 */
package app.webview;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.biteshequ.app.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class WebChromeHandler extends WebChromeClient {
    /**
     * Request codes the activity passes back: handleFileChooserResult accepts only 2001, and
     * onRequestPermissionsResult treats 2003 as the final answer for location.
     */
    private static final int REQUEST_FILE_CHOOSER = 2001;
    private static final int REQUEST_PERMISSIONS = 2002;
    private static final int REQUEST_LOCATION_PERMISSIONS = 2003;
    /**
     * Either entry is enough, because hasLocationPermission accepts fine or coarse location.
     */
    private static final String[] locationPermissions = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    /**
     * Implemented by the host to show progress and to place or remove the fullscreen custom view.
     */
    public interface ChromeListener {
        void onProgressUpdate(WebView view, int newProgress);

        void showCustomView(View view);

        void hideCustomView();
    }

    private final Activity activity;
    private final ChromeListener listener;
    /**
     * Non-null exactly while a custom view is shown; isCustomViewShowing reads it, and
     * onShowCustomView refuses a second view while it is set.
     */
    private View customView;
    private CustomViewCallback customViewCallback;
    /**
     * Callback of the one open file chooser; it gets one onReceiveValue and is then cleared.
     */
    private ValueCallback<Uri[]> filePathCallback;
    /**
     * Camera capture target, kept so that a result with no data can still return the photo if the
     * file was written.
     */
    private Uri cameraImageUri;
    private File cameraFile;
    /**
     * Media request waiting on a system permission dialog; at most one is held at a time.
     */
    private PermissionRequest pendingPermissionRequest;
    /**
     * Location prompt, tracked so it can be dismissed before a new one is shown or when the geo
     * request ends.
     */
    private AlertDialog dialog;
    /**
     * Parked geolocation callback and its origin, set together in showGeoPrompt and cleared
     * together by finishGeoRequest.
     */
    private GeolocationPermissions.Callback pendingGeoCallback;
    private String pendingOrigin;
    /**
     * True while a system permission request is taken to be open, so new requests only park and
     * wait instead of calling requestPermissions again.
     */
    private boolean requestingPermission;

    public WebChromeHandler(Activity activity, ChromeListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        listener.onProgressUpdate(view, newProgress);
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        // Only one fullscreen view at a time: a second view is told at once that it is hidden, and
        // the current one stays.
        if (customView != null) {
            callback.onCustomViewHidden();
            return;
        }

        customView = view;
        customViewCallback = callback;
        listener.showCustomView(view);
    }

    @Override
    public void onHideCustomView() {
        if (customView == null) {
            return;
        }

        // The listener removes the view before the callback is told, and clearing the fields makes
        // a repeated hide return early.
        listener.hideCustomView();
        customView = null;

        if (customViewCallback != null) {
            customViewCallback.onCustomViewHidden();
            customViewCallback = null;
        }
    }

    @Override
    public void onPermissionRequest(PermissionRequest request) {
        // Posted to the UI thread so all reads and writes of the pending fields and dialogs happen
        // on one thread.
        activity.runOnUiThread(() -> onPermissionRequestOnUi(request));
    }

    @Override
    public void onPermissionRequestCanceled(PermissionRequest request) {
        activity.runOnUiThread(() -> onPermissionRequestCanceledOnUi(request));
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        activity.runOnUiThread(() -> onGeoPromptShown(origin, callback));
    }

    @Override
    public void onGeolocationPermissionsHidePrompt() {
        activity.runOnUiThread(() -> onGeoPromptHidden());
    }

    @Override
    public boolean onShowFileChooser(
            WebView webView,
            ValueCallback<Uri[]> callback,
            FileChooserParams params
    ) {
        // An earlier unanswered chooser is cancelled with null so its callback is not left waiting
        // when the field is replaced.
        if (filePathCallback != null) {
            filePathCallback.onReceiveValue(null);
        }

        filePathCallback = callback;

        try {
            Intent pickIntent = new Intent(Intent.ACTION_GET_CONTENT);
            pickIntent.addCategory(Intent.CATEGORY_OPENABLE);
            pickIntent.setType(resolveAcceptType(params.getAcceptTypes()));

            if (params.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE) {
                pickIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            }

            Intent chooserIntent = Intent.createChooser(pickIntent, activity.getString(R.string.choose_file));
            // The camera is offered only when CAMERA is already granted; no permission is
            // requested here.
            if (hasPermission(Manifest.permission.CAMERA)) {
                Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                File dir = new File(activity.getCacheDir(), "camera");

                if (!dir.exists() && !dir.mkdirs()) {
                    // Fall back to cache root if the subdirectory can't be created
                    dir = activity.getCacheDir();
                }

                cameraFile = new File(dir, "capture_" + System.currentTimeMillis() + ".jpg");
                // getUriForFile throws when no provider with this authority covers the directory,
                // which lands in the catch below and cancels the chooser.
                cameraImageUri = FileProvider.getUriForFile(
                        activity,
                        activity.getPackageName() + ".fileprovider",
                        cameraFile
                );

                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);
                // The grant flags let the camera app write the capture through the content URI.
                cameraIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{cameraIntent});
            }

            activity.startActivityForResult(chooserIntent, REQUEST_FILE_CHOOSER);
            // Returning true tells WebView that this class owns the callback;
            // handleFileChooserResult answers it later.
            return true;
        } catch (Exception e) {
            // On any failure the state is reset and the page receives null, so the file input is
            // cancelled rather than left open; true is still returned because the callback has
            // been answered.
            filePathCallback = null;
            cameraImageUri = null;
            cameraFile = null;
            callback.onReceiveValue(null);
            return true;
        }
    }

    /**
     * Grants are read back with checkSelfPermission rather than from grantResults, which is only
     * checked for being empty; an empty result clears the flag but leaves parked requests in
     * place. The media request is resolved first, and the geo request may then need a second,
     * location-only round.
     */
    public void onRequestPermissionsResult(int requestCode, int[] grantResults) {
        if (grantResults == null || grantResults.length == 0) {
            requestingPermission = false;
            return;
        }

        requestingPermission = false;

        PermissionRequest pending = pendingPermissionRequest;
        pendingPermissionRequest = null;
        if (pending != null) {
            grantRequest(pending);
        }

        // A media dialog does not ask for location, so when location is still missing after any
        // other request code, a location request starts now. Still missing after code 2003 means
        // it was declined, and the page is denied.
        if (pendingGeoCallback != null) {
            if (hasLocationPermission()) {
                resolveGeolocation();
            } else if (requestCode == REQUEST_LOCATION_PERMISSIONS) {
                finishGeoRequest(false);
            } else {
                requestingPermission = true;
                ActivityCompat.requestPermissions(activity, locationPermissions, REQUEST_LOCATION_PERMISSIONS);
            }
        }
    }

    /**
     * Denies the parked media request, answers the parked geo callback with false and dismisses
     * the location dialog.
     */
    public void clearPendingPermissions() {
        requestingPermission = false;

        if (pendingPermissionRequest != null) {
            denyRequest(pendingPermissionRequest);
            pendingPermissionRequest = null;
        }

        finishGeoRequest(false);
    }

    public boolean handleFileChooserResult(int requestCode, int resultCode, Intent data) {
        // Returns false for other request codes, or when no chooser is open, so the activity can
        // route those results elsewhere.
        if (requestCode != REQUEST_FILE_CHOOSER || filePathCallback == null) {
            return false;
        }

        Uri[] uris = null;
        if (resultCode == Activity.RESULT_OK) {
            if (data != null && (data.getData() != null || data.getClipData() != null)) {
                // ClipData is read first and items with null URIs are skipped; for example three
                // items with one null give a two-element array.
                if (data.getClipData() != null) {
                    int count = data.getClipData().getItemCount();
                    List<Uri> list = new ArrayList<>();
                    for (int i = 0; i < count; i++) {
                        Uri u = data.getClipData().getItemAt(i).getUri();
                        if (u != null) {
                            list.add(u);
                        }
                    }
                    uris = list.toArray(new Uri[0]);
                } else if (data.getData() != null) {
                    uris = new Uri[]{data.getData()};
                }
            } else if (cameraImageUri != null
                    && cameraFile != null
                    && cameraFile.exists()
                    && cameraFile.length() > 0) {
                // A camera capture comes back without data, so the photo counts only when the
                // capture file exists and is non-empty; otherwise uris stays null and the page
                // sees a cancel.
                uris = new Uri[]{cameraImageUri};
            }
        }

        // RESULT_CANCELED reaches this point with uris still null; after the one answer, all
        // chooser state is cleared.
        filePathCallback.onReceiveValue(uris);
        filePathCallback = null;
        cameraImageUri = null;
        cameraFile = null;
        return true;
    }

    public boolean isCustomViewShowing() {
        return customView != null;
    }

    /**
     * Sets the flag from outside, so later requests park until onRequestPermissionsResult or
     * clearPendingPermissions clears it.
     */
    public void markRequestingPermission() {
        requestingPermission = true;
    }

    private String resolveAcceptType(String[] acceptTypes) {
        if (acceptTypes == null) {
            return "*/*";
        }

        boolean image = false;
        boolean video = false;

        for (String type : acceptTypes) {
            if (TextUtils.isEmpty(type)) {
                continue;
            }

            String lower = type.toLowerCase(Locale.ROOT);
            if (lower.startsWith("image/")) {
                image = true;
            } else if (lower.startsWith("video/")) {
                video = true;
            } else if (lower.contains("image")) {
                image = true;
            } else if (lower.contains("video")) {
                video = true;
            }
        }

        if (image && video) {
            return "*/*";
        }
        if (image) {
            return "image/*";
        }
        if (video) {
            return "video/*";
        }
        return "*/*";
    }

    private void showGeoPrompt(String origin, GeolocationPermissions.Callback callback) {
        // An empty origin or a finishing activity is denied at once, without touching the pending
        // state.
        if (activity.isFinishing() || activity.isDestroyed() || TextUtils.isEmpty(origin)) {
            callback.invoke(origin, false, false);
            return;
        }

        // A newer prompt replaces an older one, which is denied first.
        if (pendingGeoCallback != null) {
            finishGeoRequest(false);
        }

        pendingOrigin = origin;
        pendingGeoCallback = callback;

        // Without location permission the callback stays parked; if a system request is already
        // running, onRequestPermissionsResult resumes it later.
        if (!hasLocationPermission()) {
            if (requestingPermission) {
                return;
            }
            requestingPermission = true;
            ActivityCompat.requestPermissions(activity, locationPermissions, REQUEST_LOCATION_PERMISSIONS);
            return;
        }

        resolveGeolocation();
    }

    private void resolveGeolocation() {
        // Origins accepted by UrlUtils.isAppUrl are granted without the in-app dialog; all others
        // get the prompt.
        if (UrlUtils.isAppUrl(pendingOrigin)) {
            finishGeoRequest(true);
            return;
        }

        showLocationPrompt();
    }

    private void showLocationPrompt() {
        // Returns when the request has already been finished, for example if the prompt was hidden
        // before permission results arrived.
        if (pendingGeoCallback == null || TextUtils.isEmpty(pendingOrigin)) {
            return;
        }

        if (activity.isFinishing() || activity.isDestroyed()) {
            finishGeoRequest(false);
            return;
        }

        dismissDialog();

        // The dialog is non-cancelable, so it closes only through Allow, Deny or finishGeoRequest
        // dismissing it, and each of these answers the callback.
        dialog = new AlertDialog.Builder(activity)
                .setMessage(activity.getString(R.string.allow_location, extractHost(pendingOrigin)))
                .setPositiveButton(R.string.allow, this::onLocationAllowed)
                .setNegativeButton(R.string.deny, this::onLocationDenied)
                .setCancelable(false)
                .create();
        dialog.show();
    }

    private void onLocationAllowed(DialogInterface dialogInterface, int which) {
        finishGeoRequest(true);
    }

    private void onLocationDenied(DialogInterface dialogInterface, int which) {
        finishGeoRequest(false);
    }

    private void handlePermissionRequest(PermissionRequest request) {
        // Requests from origins that UrlUtils.isAppHost rejects are denied without asking the
        // user.
        if (activity.isFinishing() || activity.isDestroyed() || !UrlUtils.isAppHost(request.getOrigin())) {
            denyRequest(request);
            return;
        }

        List<String> permissions = missingPermissionsFor(request.getResources());

        // When nothing is missing, the request is answered at once with the resources whose
        // permissions are held.
        if (permissions.isEmpty()) {
            grantRequest(request);
            return;
        }

        // Only one media request is parked; a different, older one is denied so it is not left
        // unanswered.
        if (pendingPermissionRequest != null && pendingPermissionRequest != request) {
            denyRequest(pendingPermissionRequest);
        }
        pendingPermissionRequest = request;

        // While a system dialog is open the request only waits; onRequestPermissionsResult later
        // calls grantRequest, which grants from whatever is held at that point.
        if (requestingPermission) {
            return;
        }

        requestingPermission = true;
        ActivityCompat.requestPermissions(activity, permissions.toArray(new String[0]), REQUEST_PERMISSIONS);
    }

    /**
     * Lists the Android permissions still missing for audio or video capture, without duplicates;
     * other resource types add nothing.
     */
    private List<String> missingPermissionsFor(String[] resources) {
        List<String> permissions = new ArrayList<>();
        if (resources == null) {
            return permissions;
        }

        for (String resource : resources) {
            if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource) && !hasPermission(Manifest.permission.RECORD_AUDIO)) {
                if (!permissions.contains(Manifest.permission.RECORD_AUDIO)) {
                    permissions.add(Manifest.permission.RECORD_AUDIO);
                }
            } else if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource) && !hasPermission(Manifest.permission.CAMERA)) {
                if (!permissions.contains(Manifest.permission.CAMERA)) {
                    permissions.add(Manifest.permission.CAMERA);
                }
            }
        }

        return permissions;
    }

    /**
     * Keeps only the audio and video resources whose permission is held, so other resource types
     * are never granted.
     */
    private List<String> filterGrantedResources(String[] resources) {
        List<String> granted = new ArrayList<>();
        if (resources == null) {
            return granted;
        }

        for (String resource : resources) {
            if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource) && hasPermission(Manifest.permission.RECORD_AUDIO)) {
                granted.add(resource);
            } else if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource) && hasPermission(Manifest.permission.CAMERA)) {
                granted.add(resource);
            }
        }

        return granted;
    }

    private void grantRequest(PermissionRequest request) {
        // Grants only the subset backed by permissions, and denies when that subset is empty.
        List<String> allowed = filterGrantedResources(request.getResources());
        try {
            if (allowed.isEmpty()) {
                request.deny();
            } else {
                request.grant(allowed.toArray(new String[0]));
            }
        } catch (IllegalStateException ignored) {
        }
    }

    /**
     * Common exit for every geo request. The pending pair is cleared before invoking, so re-entry
     * sees no request. Access is granted only if allowed and location permission is held, and
     * retain uses the same value.
     */
    private void finishGeoRequest(boolean allow) {
        dismissDialog();

        GeolocationPermissions.Callback callback = pendingGeoCallback;
        String origin = pendingOrigin;
        pendingGeoCallback = null;
        pendingOrigin = null;

        if (callback == null) {
            return;
        }

        boolean grant = allow && hasLocationPermission();
        try {
            callback.invoke(origin, grant, grant);
        } catch (RuntimeException ignored) {
        }
    }

    private void dismissDialog() {
        if (dialog != null) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            dialog = null;
        }
    }

    private void denyRequest(PermissionRequest request) {
        try {
            request.deny();
        } catch (IllegalStateException ignored) {
        }
    }

    private boolean hasLocationPermission() {
        return hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                || hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    private boolean hasPermission(String permission) {
        return ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Shows just the host in the prompt, for example an origin with scheme, host and port displays
     * only the host; it falls back to the raw origin when there is no host or parsing fails.
     */
    private String extractHost(String origin) {
        try {
            Uri uri = Uri.parse(origin);
            String host = uri.getHost();
            return TextUtils.isEmpty(host) ? origin : host;
        } catch (Exception e) {
            return origin;
        }
    }

    private void onGeoPromptShown(String origin, GeolocationPermissions.Callback callback) {
        showGeoPrompt(origin, callback);
    }

    private void onGeoPromptHidden() {
        finishGeoRequest(false);
    }

    private void onPermissionRequestOnUi(PermissionRequest request) {
        handlePermissionRequest(request);
    }

    private void onPermissionRequestCanceledOnUi(PermissionRequest request) {
        // A cancelled request is only forgotten; no deny is sent.
        if (pendingPermissionRequest == request) {
            pendingPermissionRequest = null;
        }
    }
}
