/*
 * Saves images that a WebView page exposes as data: or blob: URLs into device storage. data: URLs
 * are decoded here directly. For a blob: URL, interceptBlobUrl records one pending request token
 * and injects script that fetches the blob and reports back through onData, onError or
 * onUnsupported; only a callback carrying the current token goes on. Decoding, byte sniffing and
 * saving run on background threads, and toasts are posted to the UI thread. Before Android Q, when
 * write-storage permission is missing, the decoded bytes are parked under the lock until the
 * activity forwards the permission result to onPermissionResult.
 */
package app.webview;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;
import android.webkit.WebView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.biteshequ.app.R;

import app.ui.ImageSaver;
import app.ui.UiUtils;

import java.util.Locale;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Saves page images from blob: and data: URLs to the device.
 *
 * blob: URLs are read inside the page via FileReader as a data URL,
 * which is handed back through the JavaScript interface and decoded
 * to bytes here.
 */
public class BlobImageSaver {

    private final Activity activity;
    /**
     * Guards the request fields and the parked payload. JavaScript interface methods are called on
     * a WebView background thread, while startRequest runs on the caller's thread and
     * prepareDownload on worker threads.
     */
    private final Object lock = new Object();
    /**
     * pending, token and fileName describe at most one outstanding blob request. A newer
     * startRequest overwrites them, so late callbacks from an older script carry a stale token and
     * takeToken drops them.
     */
    private boolean pending;
    private String token;
    private String fileName;
    /**
     * One decoded image waiting for the storage permission answer. It is filled by
     * prepareDownload, taken and cleared by onPermissionResult, and discarded by startRequest.
     */
    private byte[] pendingBytes;
    private String pendingName;
    private String pendingMime;

    public BlobImageSaver(Activity activity) {
        this.activity = activity;
    }

    public void attach(WebView webView) {
        // The name must match the object the injected blob script calls, or its callbacks have no
        // receiver.
        webView.addJavascriptInterface(this, "DzimBlobSaver");
    }

    /**
     * Returns true when this class takes over the download, so the caller should not handle it
     * further. A blob: URL reported as text/html returns false. An empty or octet-stream type is
     * let through, because the real type is checked in the page and again from the decoded bytes.
     */
    public boolean interceptBlobUrl(WebView webView, String url,
                                    String contentDisposition, String mimeType) {
        if (webView == null || TextUtils.isEmpty(url)) return false;

        // data: URLs are decoded in-process with no page round trip. The type comes from the URL
        // header, and from mimeType only when the header has none.
        if (url.startsWith("data:")) {
            String mime = resolveMime(url, mimeType);
            if (normalizeImageMime(mime) == null) return false;
            String name = guessFileName(url, contentDisposition, mime);
            saveInBackground(url, mime, name);
            return true;
        }

        if (!url.startsWith("blob:")) return false;
        // Rejects only a declared type that is clearly not an image. A missing type cannot be
        // judged until the blob itself is read.
        if (!TextUtils.isEmpty(mimeType)
                && normalizeImageMime(mimeType) == null
                && !isOctetStreamType(mimeType)) {
            return false;
        }

        String fileName = guessFileName(url, contentDisposition, mimeType);
        // The token is registered before the script is posted, so it already exists when any
        // callback arrives.
        String reqToken = startRequest(fileName);
        // JSONObject.quote turns the URL and token into quoted, escaped string literals, so quotes
        // or backslashes in them keep the script well-formed.
        String safeUrl = JSONObject.quote(url);
        String tokenJs = JSONObject.quote(reqToken);

        // The script fetches the blob and rejects a non-empty type that is neither image/ nor
        // octet-stream. It then reads the blob as a data URL with FileReader and passes the result
        // with the blob's type to onData. Every failure path calls onError with the same token.
        String script = "(function(){try{var u=" + safeUrl + ";"
                + "fetch(u).then(function(r){return r.blob();})"
                + ".then(function(b){"
                + "var t=(b&&b.type)?String(b.type):'';"
                + "var tl=t.toLowerCase();"
                + "if(t&&tl.indexOf('image/')!==0&&tl.indexOf('octet-stream')<0){"
                + "DzimBlobSaver.onUnsupported(" + tokenJs + ");return;}"
                + "var rd=new FileReader();"
                + "rd.onloadend=function(){"
                + "if(rd.error||!rd.result){DzimBlobSaver.onError(" + tokenJs + ");return;}"
                + "DzimBlobSaver.onData(" + tokenJs + ",String(rd.result),t);};"
                + "rd.onerror=function(){DzimBlobSaver.onError(" + tokenJs + ");};"
                + "rd.readAsDataURL(b);"
                + "}).catch(function(){DzimBlobSaver.onError(" + tokenJs + ");});"
                + "}catch(e){DzimBlobSaver.onError(" + tokenJs + ");}})();";

        // Posted so evaluateJavascript runs on the WebView's own thread.
        webView.post(() -> evaluateScript(webView, script, reqToken));
        return true;
    }

    @JavascriptInterface
    public void onData(String token, String dataUrl, String mimeType) {
        // takeToken consumes the request, so a duplicate or stale callback gets null and is
        // ignored; only the first callback per request proceeds.
        String fileName = takeToken(token);
        if (fileName == null) return;
        // The blob's own type is passed only as a fallback; parseDataUrl prefers the type in the
        // data URL header.
        saveInBackground(dataUrl, mimeType, fileName);
    }

    @JavascriptInterface
    public void onError(String token) {
        if (takeToken(token) == null) return;
        showMessage(R.string.download_failed);
    }

    @JavascriptInterface
    public void onUnsupported(String token) {
        if (takeToken(token) == null) return;
        showMessage(R.string.blob_download_unsupported);
    }

    /**
     * The activity must forward its permission results here. The parked payload is cleared before
     * the grant is checked, so a denial discards it. Only the first grant result is considered.
     */
    public void onPermissionResult(int requestCode, int[] grantResults) {
        if (requestCode != REQUEST_STORAGE_PERMISSION) return;

        byte[] bytes;
        String name;
        String mime;
        synchronized (lock) {
            bytes = pendingBytes;
            name = pendingName;
            mime = pendingMime;
            pendingBytes = null;
            pendingName = null;
            pendingMime = null;
        }
        if (bytes == null) return;

        boolean granted = grantResults != null
                && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        if (granted) {
            // The file write runs on its own thread rather than the caller's.
            new Thread(() -> saveBytesNow(name, mime, bytes), "image-save").start();
        } else {
            showMessage(R.string.download_failed);
        }
    }

    /**
     * 16 * 1024 * 1024 = 16,777,216 characters. Since base64 packs 3 bytes into 4 characters, this
     * caps a decoded image near 12.5 million bytes.
     */
    private static final int MAX_DATA_URL_CHARS = 16 * 1024 * 1024;
    private static final int REQUEST_STORAGE_PERMISSION = 2004;

    /**
     * A fresh UUID per request makes callbacks from earlier scripts fail the token match. Any
     * payload still waiting for permission is dropped here.
     */
    private String startRequest(String fileName) {
        String newToken = UUID.randomUUID().toString();
        synchronized (lock) {
            pending = true;
            token = newToken;
            this.fileName = fileName;
            pendingBytes = null;
            pendingName = null;
            pendingMime = null;
        }
        return newToken;
    }

    private void saveInBackground(String dataUrl, String mimeType, String fileName) {
        // Oversized input is refused before a thread is started. Null passes this check and is
        // rejected later in parseDataUrl.
        if (dataUrl != null && dataUrl.length() > MAX_DATA_URL_CHARS) {
            showMessage(R.string.download_failed);
            return;
        }

        new Thread(() -> prepareDownload(dataUrl, mimeType, fileName),
                "image-save").start();
    }

    private void prepareDownload(String dataUrl, String mimeType, String fileName) {
        DataUrlPayload payload = parseDataUrl(dataUrl, mimeType);
        if (payload == null) {
            showMessage(R.string.download_failed);
            return;
        }

        // For example, an octet-stream blob whose bytes start with the JPEG signature is saved as
        // image/jpeg.
        String normalizedMime = detectImageMime(payload.bytes, payload.mime);
        if (normalizedMime == null) {
            showMessage(R.string.blob_download_unsupported);
            return;
        }

        // The payload is parked before the request is posted, so it is in place when
        // onPermissionResult runs.
        if (needsStoragePermission()) {
            synchronized (lock) {
                pendingBytes = payload.bytes;
                pendingName = fileName;
                pendingMime = normalizedMime;
            }
            // The answer comes back through onPermissionResult with REQUEST_STORAGE_PERMISSION.
            activity.runOnUiThread(this::requestStoragePermission);
            return;
        }

        saveAndNotify(fileName, normalizedMime, payload.bytes);
    }

    private void saveBytesNow(String fileName, String mime, byte[] bytes) {
        saveAndNotify(fileName, mime, bytes);
    }

    private void saveAndNotify(String fileName, String mime, byte[] bytes) {
        boolean saved = ImageSaver.saveImage(activity, fileName, mime, bytes);
        showMessage(saved ? R.string.image_saved : R.string.download_failed);
    }

    private void requestStoragePermission() {
        // If the activity is going away, no request is made, and the parked payload stays until
        // the next startRequest.
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        ActivityCompat.requestPermissions(
                activity,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                REQUEST_STORAGE_PERMISSION
        );
    }

    private boolean needsStoragePermission() {
        // From Android Q the legacy write permission is never requested.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) return false;
        return ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED;
    }

    private void evaluateScript(WebView webView, String script, String token) {
        // When skipped, the token stays pending until a newer request replaces it.
        if (activity.isFinishing() || activity.isDestroyed()) return;
        try {
            webView.evaluateJavascript(script, null);
        } catch (Exception ignored) {
            // The token is consumed so any late page callback is ignored. The failure is reported
            // only if the request was still pending.
            if (takeToken(token) != null) {
                showMessage(R.string.download_failed);
            }
        }
    }

    /**
     * Atomically checks and clears the pending request, returning its file name. It returns null
     * when nothing is pending, the incoming token is empty, or the tokens differ. A stored empty
     * name becomes image_<millis>.jpg, so a match never yields an empty name.
     */
    private String takeToken(String incomingToken) {
        synchronized (lock) {
            if (!pending || TextUtils.isEmpty(incomingToken)
                    || !incomingToken.equals(token)) {
                return null;
            }
            pending = false;
            token = null;
            String name = fileName;
            fileName = null;
            return TextUtils.isEmpty(name) ? "image_" + System.currentTimeMillis() + ".jpg" : name;
        }
    }

    /**
     * Starts from URLUtil's guess. A name that is empty, exactly blob, or starts with blob.
     * becomes image_<millis>. For example, blob.bin with image/webp becomes image_<millis>.webp,
     * while photo with image/png becomes photo.png.
     */
    private static String guessFileName(String url, String contentDisposition, String mimeType) {
        String name = null;
        try {
            name = URLUtil.guessFileName(url, contentDisposition, mimeType);
        } catch (Exception ignored) {
        }

        if (TextUtils.isEmpty(name)
                || "blob".equalsIgnoreCase(name)
                || name.toLowerCase(Locale.ROOT).startsWith("blob.")) {
            name = "image_" + System.currentTimeMillis();
        }

        // The test runs on a lowercased copy, so the returned name keeps its original case.
        if (!name.toLowerCase(Locale.ROOT).matches(".*\\.(jpe?g|png|gif|webp|bmp|heic|heif)$")) {
            name = name + extensionForMime(mimeType);
        }
        return name;
    }

    /**
     * Generic binary types pass the blob filter, because the real type is sniffed from the bytes
     * later.
     */
    private static boolean isOctetStreamType(String mimeType) {
        String lower = mimeType.toLowerCase(Locale.ROOT);
        return "application/octet-stream".equals(lower)
                || "application/download".equals(lower)
                || "application/force-download".equals(lower)
                || "binary/octet-stream".equals(lower);
    }

    /**
     * Takes the text between data: and the first comma, cut at the first semicolon.
     * data:image/png;base64,... gives image/png, while data:;base64,... has an empty header and
     * keeps the fallback. Requiring comma >= 5 keeps the substring start valid.
     */
    private static String resolveMime(String dataUrl, String fallbackMime) {
        String mime = fallbackMime;
        int comma = dataUrl.indexOf(',');
        if (dataUrl.startsWith("data:") && comma >= 5) {
            String header = dataUrl.substring(5, comma);
            int semicolon = header.indexOf(';');
            if (semicolon >= 0) {
                header = header.substring(0, semicolon);
            }
            if (!TextUtils.isEmpty(header)) {
                mime = header;
            }
        }
        return mime;
    }

    /**
     * Returns null for empty, oversized, malformed, non-base64 or empty-payload input.
     * Base64.decode throws IllegalArgumentException on bad input, which is also mapped to null.
     */
    private static DataUrlPayload parseDataUrl(String dataUrl, String fallbackMime) {
        if (TextUtils.isEmpty(dataUrl) || dataUrl.length() > MAX_DATA_URL_CHARS) {
            return null;
        }

        int comma = dataUrl.indexOf(',');
        if (!dataUrl.startsWith("data:") || comma < 5) {
            return null;
        }

        String header = dataUrl.substring(5, comma);
        String encoded = dataUrl.substring(comma + 1);
        if (TextUtils.isEmpty(encoded)) {
            return null;
        }

        // Only base64 payloads are decoded. The marker may appear anywhere in the header, in any
        // case.
        if (!header.toLowerCase(Locale.ROOT).contains("base64")) {
            return null;
        }

        String mime = resolveMime(dataUrl, fallbackMime);

        try {
            byte[] bytes = Base64.decode(encoded, Base64.DEFAULT);
            if (bytes == null || bytes.length == 0) {
                return null;
            }
            return new DataUrlPayload(mime, bytes);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * A reported type that normalizes to an image type wins. Otherwise the leading bytes are
     * compared with fixed signatures, which needs at least 3 bytes. b3 is 0 when only 3 bytes
     * exist, so the 4-byte and 12-byte checks guard on length themselves.
     */
    private static String detectImageMime(byte[] bytes, String reportedMime) {
        String normalized = normalizeImageMime(reportedMime);
        if (normalized != null) {
            return normalized;
        }

        if (bytes == null || bytes.length < 3) {
            return null;
        }

        int b0 = bytes[0] & 0xFF;
        int b1 = bytes[1] & 0xFF;
        int b2 = bytes[2] & 0xFF;
        int b3 = bytes.length > 3 ? bytes[3] & 0xFF : 0;

        if (b0 == 0xFF && b1 == 0xD8 && b2 == 0xFF) {
            return "image/jpeg";
        }
        if (bytes.length >= 4 && b0 == 0x89 && b1 == 0x50 && b2 == 0x4E && b3 == 0x47) {
            return "image/png";
        }
        if (b0 == 'G' && b1 == 'I' && b2 == 'F') {
            return "image/gif";
        }
        if (b0 == 'B' && b1 == 'M') {
            return "image/bmp";
        }
        if (bytes.length >= 12
                && b0 == 'R' && b1 == 'I' && b2 == 'F' && b3 == 'F'
                && bytes[8] == 'W' && bytes[9] == 'E' && bytes[10] == 'B' && bytes[11] == 'P') {
            return "image/webp";
        }

        return null;
    }

    private static String normalizeImageMime(String mimeType) {
        if (TextUtils.isEmpty(mimeType)) return null;
        String lower = mimeType.toLowerCase(Locale.ROOT).trim();
        int semicolon = lower.indexOf(';');
        if (semicolon >= 0) {
            lower = lower.substring(0, semicolon).trim();
        }
        if ("image/jpg".equals(lower)
                || "image/pjpeg".equals(lower)
                || "image/jpeg".equals(lower)) {
            return "image/jpeg";
        }
        if ("image/x-png".equals(lower) || "image/png".equals(lower)) {
            return "image/png";
        }
        if ("image/gif".equals(lower)
                || "image/webp".equals(lower)
                || "image/heic".equals(lower)
                || "image/heif".equals(lower)) {
            return lower;
        }
        if ("image/bmp".equals(lower) || "image/x-ms-bmp".equals(lower)) {
            return "image/bmp";
        }
        if (lower.startsWith("image/") && !lower.contains("svg")) {
            String sub = lower.substring(6);
            if (!sub.isEmpty() && !"*".equals(sub)) {
                return lower;
            }
        }
        return null;
    }

    /**
     * Null, unknown and JPEG types all get .jpg; for example image/avif gives .jpg.
     */
    private static String extensionForMime(String mimeType) {
        String normalized = normalizeImageMime(mimeType);
        if ("image/png".equals(normalized)) return ".png";
        if ("image/gif".equals(normalized)) return ".gif";
        if ("image/webp".equals(normalized)) return ".webp";
        if ("image/bmp".equals(normalized)) return ".bmp";
        if ("image/heic".equals(normalized)) return ".heic";
        if ("image/heif".equals(normalized)) return ".heif";
        return ".jpg";
    }

    /**
     * Safe to call from any thread, since the toast is posted to the UI thread. It is skipped if
     * the activity is finishing or destroyed.
     */
    private void showMessage(int messageResId) {
        activity.runOnUiThread(() -> showToast(messageResId));
    }

    private void showToast(int messageResId) {
        if (!activity.isFinishing() && !activity.isDestroyed()) {
            UiUtils.showToast(activity, activity.getString(messageResId));
        }
    }

    /**
     * mime is the data URL header type or the fallback; bytes is never empty when built by
     * parseDataUrl.
     */
    private static final class DataUrlPayload {
        final String mime;
        final byte[] bytes;

        DataUrlPayload(String mime, byte[] bytes) {
            this.mime = mime;
            this.bytes = bytes;
        }
    }
}
