/*
 * Settings screen where the user adjusts the floating action button's size and opacity with two
 * seek bars, with a live preview. Each bar's progress is an offset from its minimum percent. Only
 * drags by the user are saved through ActionButton. Both listeners and the startup code update the
 * preview through updatePreview, which always needs both current percents. The listeners are
 * attached before the saved values are loaded into the bars.
 */
package com.lanvozo.app;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.biteshequ.app.R;
import com.lanvozo.app.widget.ActionButton;

import app.settings.AppConfigResult;
import app.settings.UpdateChecker;
import app.ui.UiUtils;

public class FloatButtonActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The result may be null, in which case null is passed on. This runs before
        // setContentView, so the config is applied before the layout is inflated.
        AppConfigResult configResult = UpdateChecker.getInstance().getCachedConfig(this);
        UiUtils.applyThemeColor(this, configResult != null ? configResult.themeColor : null);
        setContentView(R.layout.activity_float_button);

        findViewById(R.id.float_button_back).setOnClickListener(this::onBackClicked);

        View preview = findViewById(R.id.float_button_preview);
        TextView sizeValue = findViewById(R.id.float_size_value);
        TextView alphaValue = findViewById(R.id.float_alpha_value);
        SeekBar sizeBar = findViewById(R.id.seek_float_size);
        SeekBar alphaBar = findViewById(R.id.seek_float_alpha);

        int sizePercent = ActionButton.getSizePercent(this);
        int alphaPercent = ActionButton.getAlphaPercent(this);

        // Size ranges 50..100 %, alpha 20..100 %
        sizeBar.setMax(50);
        alphaBar.setMax(80);

        sizeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress 30 maps to 80 %.
                int sizePercent = progress + ActionButton.MIN_SIZE_PERCENT;
                // Programmatic setProgress calls at startup arrive with fromUser false, so loading
                // the saved values never writes them back.
                if (fromUser) {
                    ActionButton.setSizePercent(FloatButtonActivity.this, sizePercent);
                }
                // The alpha percent is read from the other bar so the preview reflects both
                // settings.
                updatePreview(preview, sizeValue, alphaValue, sizePercent, alphaValueOf(alphaBar));
            }

            @Override public void onStartTrackingTouch(SeekBar seekBar) { }

            @Override public void onStopTrackingTouch(SeekBar seekBar) { }
        });

        alphaBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                int alphaPercent = progress + ActionButton.MIN_ALPHA_PERCENT;
                if (fromUser) {
                    ActionButton.setAlphaPercent(FloatButtonActivity.this, alphaPercent);
                }
                updatePreview(preview, sizeValue, alphaValue, sizeValueOf(sizeBar), alphaPercent);
            }

            @Override public void onStartTrackingTouch(SeekBar seekBar) { }

            @Override public void onStopTrackingTouch(SeekBar seekBar) { }
        });

        // A stored size of 80 becomes progress 30.
        sizeBar.setProgress(sizePercent - ActionButton.MIN_SIZE_PERCENT);
        alphaBar.setProgress(alphaPercent - ActionButton.MIN_ALPHA_PERCENT);
        // Needed when a bar's progress does not change (a stored 50 % is progress 0) and no
        // listener runs. It also replaces the preview drawn by the size listener before the alpha
        // bar held its loaded value.
        updatePreview(preview, sizeValue, alphaValue, sizePercent, alphaPercent);
    }

    private void updatePreview(View preview, TextView sizeValue, TextView alphaValue,
                               int sizePercent, int alphaPercent) {
        sizeValue.setText(getString(R.string.float_button_percent, sizePercent));
        alphaValue.setText(getString(R.string.float_button_percent, alphaPercent));

        // The same pixel size drives both the layout and the circle drawable, so the background
        // fills the view.
        int px = UiUtils.dp(this, ActionButton.computeButtonSize(sizePercent));
        ViewGroup.LayoutParams lp = preview.getLayoutParams();
        lp.width = px;
        lp.height = px;
        preview.setLayoutParams(lp);
        preview.setBackground(ActionButton.createCircleDrawable(this, px));
        // 60 % becomes 0.6f.
        preview.setAlpha(alphaPercent / 100f);
    }

    private static int sizeValueOf(SeekBar seekBar) {
        return seekBar.getProgress() + ActionButton.MIN_SIZE_PERCENT;
    }

    private static int alphaValueOf(SeekBar seekBar) {
        return seekBar.getProgress() + ActionButton.MIN_ALPHA_PERCENT;
    }

    private void onBackClicked(View v) {
        finish();
    }
}
