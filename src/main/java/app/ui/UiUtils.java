package app.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Window;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.view.WindowCompat;

import com.biteshequ.app.R;

import java.util.Locale;

public final class UiUtils {
    /**
     * Colours the status bar with a colour such as "#1E88E5" and lays the content out below it
     * again. A null or unreadable colour gives the app's default.
     */
    public static void applyThemeColor(Activity activity, String color) {
        int value = ContextCompat.getColor(activity, R.color.primary_dark);
        if (!TextUtils.isEmpty(color)) {
            try {
                value = Color.parseColor(color.trim());
            } catch (IllegalArgumentException ignored) {
            }
        }
        Window window = activity.getWindow();
        WindowCompat.setDecorFitsSystemWindows(window, true);
        window.setStatusBarColor(value);
    }

    /** Lets the content draw behind a transparent status bar. */
    public static void makeStatusBarTransparent(Activity activity) {
        Window window = activity.getWindow();
        WindowCompat.setDecorFitsSystemWindows(window, false);
        window.setStatusBarColor(Color.TRANSPARENT);
    }

    public static int getStatusBarHeight(Context context) {
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /** 512 gives "512 B", 1536 gives "1.5 KB", and so on up to GB. */
    public static String formatSize(long bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        }
        String[] units = {"KB", "MB", "GB"};
        double value = bytes / 1024.0;
        int unit = 0;
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.US, "%.1f %s", value, units[unit]);
    }

    /** dp to whole pixels. */
    public static int dp(Context context, float value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }
}
