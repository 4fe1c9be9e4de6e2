package app.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Fetches the app config from the site (SiteUrls.buildUrl(CONFIG_PATH)) off the main thread and
 * answers on the main thread. The last usable config is kept in preferences, so getCachedConfig
 * returns it after a restart.
 */
public final class UpdateChecker {
    public interface UpdateCallback {
        /** The site answered; result.failed is set when the answer held no usable config. */
        void onResult(AppConfigResult result);

        /** The site could not be reached. */
        void onFailure(String message);
    }

    private static final String CONFIG_PATH = "app_config.json";
    private static final UpdateChecker instance = new UpdateChecker();

    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public static UpdateChecker getInstance() {
        return instance;
    }

    /** The last config fetched, or null before any. */
    public AppConfigResult getCachedConfig(Context context) {
        String json = getPreferences(context).getString("config", null);
        try {
            return json != null ? parse(json) : null;
        } catch (JSONException e) {
            return null;
        }
    }

    public void requestConfig(Context context, UpdateCallback callback) {
        Context appContext = context.getApplicationContext();
        Handler mainHandler = new Handler(Looper.getMainLooper());
        executor.execute(() -> {
            String body;
            try {
                body = fetch(SiteUrls.buildUrl(CONFIG_PATH));
            } catch (IOException e) {
                String message = e.getMessage() != null ? e.getMessage() : e.toString();
                mainHandler.post(() -> callback.onFailure(message));
                return;
            }
            AppConfigResult result = failedResult();
            try {
                if (body != null) {
                    result = parse(body);
                    getPreferences(appContext).edit().putString("config", body).apply();
                }
            } catch (JSONException ignored) {
            }
            AppConfigResult answer = result;
            mainHandler.post(() -> callback.onResult(answer));
        });
    }

    /** Returns the body, or null when the site answers with an HTTP error. */
    private static String fetch(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
                return new String(out.toByteArray(), StandardCharsets.UTF_8);
            }
        } finally {
            connection.disconnect();
        }
    }

    private static AppConfigResult failedResult() {
        AppConfigResult result = new AppConfigResult();
        result.failed = true;
        return result;
    }

    private static AppConfigResult parse(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        AppConfigResult result = new AppConfigResult();
        result.status = o.optInt("status", 0);
        result.statusMessage = optString(o, "message");
        result.themeColor = optString(o, "theme_color");
        result.latestVersion = optString(o, "latest_version");
        result.forceUpdate = o.optInt("force_update", 0);
        result.changelog = optString(o, "changelog");
        result.downloadUrl = optString(o, "download_url");
        return result;
    }

    /** A missing key or a JSON null gives null, not the text "null". */
    private static String optString(JSONObject o, String key) {
        return o.isNull(key) ? null : o.optString(key);
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("app_config", Context.MODE_PRIVATE);
    }
}
