package app.settings;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import androidx.appcompat.app.AlertDialog;

import com.biteshequ.app.R;

/**
 * First-launch privacy consent. Agreeing is remembered and runs the continuation, now and on every
 * later launch; refusing closes the app.
 */
public enum ConsentChecker {
    INSTANCE;

    public void check(Activity activity, Runnable onAgreed) {
        SharedPreferences preferences =
                activity.getSharedPreferences("consent", Context.MODE_PRIVATE);
        if (preferences.getBoolean("agreed", false)) {
            onAgreed.run();
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle(R.string.consent_title)
                .setMessage(R.string.consent_message)
                .setCancelable(false)
                .setPositiveButton(R.string.consent_agree, (DialogInterface dialog, int which) -> {
                    preferences.edit().putBoolean("agreed", true).apply();
                    onAgreed.run();
                })
                .setNegativeButton(R.string.consent_disagree,
                        (DialogInterface dialog, int which) -> activity.finishAffinity())
                .show();
    }
}
