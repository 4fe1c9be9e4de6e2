/*
 * A draggable circular floating button placed inside its parent view. It starts INVISIBLE, and on
 * its first attach it posts updateAppearance. That method reads the size and alpha percentages
 * from a private SharedPreferences file, resizes the view and its background, and then repositions
 * it from the saved side and y_ratio, which makes it visible. On touch, moving beyond the touch
 * slop turns the gesture into a drag clamped inside edge margins. Releasing snaps the button to
 * the nearer side and saves that side and its Y ratio, while a tap without movement goes through
 * performClick to the action listener. The static getters and setters share the same preference
 * keys with instances.
 */
package com.lanvozo.app.widget;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Outline;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;

import com.biteshequ.app.R;

import app.ui.UiUtils;

/**
 * 可拖动的圆形悬浮按钮：松手后贴靠左右边缘并记住位置，大小与透明度可调。
 */
public class ActionButton extends FrameLayout {
    /**
     * The size percent is kept in 50–100 and the alpha percent in 20–100. Alpha is stored as a
     * fraction under "alpha", size as an int under "size_percent".
     */
    private static final float DEFAULT_ALPHA = 1.0f;
    private static final int DEFAULT_SIZE_PERCENT = 100;
    public static final int MIN_SIZE_PERCENT = 50;
    private static final int MAX_SIZE_PERCENT = 100;
    public static final int MIN_ALPHA_PERCENT = 20;
    private static final int MAX_ALPHA_PERCENT = 100;
    private static final int BASE_BUTTON_SIZE_DP = 52;
    /**
     * The value -1 never equals a computed size, so the first updateAppearance always applies the
     * size and background.
     */
    private int currentSizePx = -1;

    public interface OnDragStartListener {
        void onDragStart(ActionButton button);
    }

    public interface OnActionClickListener {
        void onActionClick(ActionButton button);
    }

    public static void setAlphaPercent(Context context, int percent) {
        // Input is clamped before it is stored. For example, 10 becomes 20 and is saved as 0.2f.
        int normalized = Math.min(MAX_ALPHA_PERCENT, Math.max(MIN_ALPHA_PERCENT, percent));
        getPreferences(context)
                .edit()
                .putFloat("alpha", normalized / 100f)
                .apply();
    }

    public static void setSizePercent(Context context, int percent) {
        int normalized = Math.min(MAX_SIZE_PERCENT, Math.max(MIN_SIZE_PERCENT, percent));
        getPreferences(context)
                .edit()
                .putInt("size_percent", normalized)
                .apply();
    }

    public static int getAlphaPercent(Context context) {
        float alpha = getPreferences(context).getFloat("alpha", DEFAULT_ALPHA);
        // The stored fraction is clamped again when read. For example, 0.35f gives round(35.0) =
        // 35, and a stored 0.05f gives 5, which is raised to 20.
        return Math.min(MAX_ALPHA_PERCENT, Math.max(MIN_ALPHA_PERCENT, Math.round(alpha * 100f)));
    }

    public static int getSizePercent(Context context) {
        return Math.min(
                MAX_SIZE_PERCENT,
                Math.max(
                        MIN_SIZE_PERCENT,
                        getPreferences(context).getInt("size_percent", DEFAULT_SIZE_PERCENT)));
    }

    /** 根据百分比计算悬浮球直径（单位 dp）：BASE_BUTTON_SIZE_DP × percent / 100。 */
    public static int computeButtonSize(int percent) {
        int clamped = Math.min(MAX_SIZE_PERCENT, Math.max(MIN_SIZE_PERCENT, percent));
        // For example, percent 75 gives round(52 × 75 / 100f) = 39 dp. Percent 30 is clamped to 50
        // and gives 26 dp.
        return Math.max(1, Math.round(BASE_BUTTON_SIZE_DP * clamped / 100f));
    }

    /**
     * 圆形背景：两层 GradientDrawable 叠加，外层占满尺寸并带描边，
     * 内层用 Gravity.CENTER 居中，直径约为外层的 7/13。
     */
    public static Drawable createCircleDrawable(Context context, int size) {
        // This factor is about 7/13. For example, a size of 130 px gives an inner dot of
        // round(69.99…) = 70 px, and max(1, …) keeps tiny sizes from reaching zero.
        int innerSize = Math.max(1, Math.round(size * 0.538461538f));
        GradientDrawable outerRing = new GradientDrawable();
        outerRing.setShape(GradientDrawable.OVAL);
        outerRing.setColor(ContextCompat.getColor(context, R.color.action_button_bg));
        outerRing.setStroke(
                Math.max(1, UiUtils.dp(context, 1.0f)),
                ContextCompat.getColor(context, R.color.action_button_stroke));

        GradientDrawable innerDot = new GradientDrawable();
        innerDot.setShape(GradientDrawable.OVAL);
        innerDot.setColor(ContextCompat.getColor(context, R.color.action_button_inner));

        LayerDrawable drawable = new LayerDrawable(new Drawable[]{outerRing, innerDot});
        // Index 1 is innerDot, which is centred at innerSize. Index 0, the ring, fills the whole
        // bounds.
        drawable.setLayerGravity(1, Gravity.CENTER);
        drawable.setLayerSize(1, innerSize, innerSize);
        return drawable;
    }

    private OnDragStartListener dragStartListener;
    private OnActionClickListener actionClickListener;
    private boolean attached;

    public ActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundResource(R.drawable.bg_action_button);
        // 无阴影
        setElevation(0f);
        setClickable(true);
        setDefaultFocusHighlightEnabled(false);  // 禁用默认焦点高亮
        setForeground(null);
        // 按圆形轮廓裁剪
        setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setOval(0, 0, view.getWidth(), view.getHeight());
            }
        });
        setClipToOutline(true);
        // The view stays hidden until repositionPending has placed it, so it never flashes at its
        // layout position.
        setVisibility(View.INVISIBLE);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // The 10 dp margin is used both for snapping to an edge and as the drag clamp bound.
        edgeMargin = UiUtils.dp(context, 10);
    }

    private final int touchSlop;
    private final int edgeMargin;

    private float touchDownRawX;
    private float touchDownRawY;
    private float startX;
    private float startY;
    private boolean dragging;

    private float clamp(float value, float min, float max) {
        // When the parent is smaller than the button plus both margins, max falls below min, and
        // min wins. For example, min 10 and max 5 return 10.
        if (max < min) {
            return min;
        }
        return Math.min(Math.max(value, min), max);
    }

    /**
     * 按上次保存的贴边侧与 Y 比例（相对父容器高度）摆放；父容器或自身尚未布局好时延后重试。
     */
    private void repositionAfterLayout(int size) {
        repositionPending(size);
    }

    private void repositionPending(int size) {
        // Nothing is done once the view is detached or GONE, which also ends the retry chain
        // below.
        if (!isAttachedToWindow() || getVisibility() == GONE) {
            return;
        }
        View parent = getParent() instanceof View ? (View) getParent() : null;
        // Placement is retried each frame until the parent has a size and this view's width
        // matches the requested size, meaning the new layout params have taken effect.
        if (parent == null
                || parent.getWidth() == 0 || parent.getHeight() == 0
                || getWidth() != size) {
            post(() -> repositionPending(size));
            return;
        }
        SharedPreferences preferences = getPrefs();
        // The defaults are side 1 (right) and y_ratio 0.18. For example, a parent 1000 px tall, a
        // size of 100 and a margin of 20 give y = 180, which lies within [20, 880].
        int anchorSide = preferences.getInt("side", 1);
        float parentHeight = parent.getHeight();
        float y = clamp(
                preferences.getFloat("y_ratio", 0.18f) * parentHeight,
                edgeMargin, Math.max(edgeMargin, parentHeight - size - edgeMargin));
        // Side 0 pins the button to the left margin. Any other value pins it to the right, never
        // left of the margin.
        float x = anchorSide == 0
                ? edgeMargin
                : Math.max(edgeMargin, parent.getWidth() - size - edgeMargin);
        setX(x);
        setY(y);
        if (getVisibility() != GONE) {
            setVisibility(VISIBLE);
        }
    }

    private SharedPreferences getPrefs() {
        return getPreferences(getContext());
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getApplicationContext().getSharedPreferences(
                "action_button_position", Context.MODE_PRIVATE);
    }

    private void snapToEdge(View boundary) {
        float centerX = getX() + getWidth() / 2f;
        // The side is chosen by where the centre falls. For example, with a parent 1080 wide, x
        // 400 and width 100, the centre is 450, which is below 540, so the button goes left.
        int side = centerX < boundary.getWidth() / 2f ? 0 : 1;
        float targetX = side == 0
                ? edgeMargin
                : Math.max(edgeMargin, boundary.getWidth() - getWidth() - edgeMargin);
        // Only X is animated, so getY below is already the final resting Y when the ratio is
        // saved.
        animate()
                .x(targetX)
                .setDuration(150)
                .start();
        // 记录相对父容器高度的 Y 比例，下次按实际高度换算回像素。
        float ratio = boundary.getHeight() > 0 ? getY() / boundary.getHeight() : 0.18f;
        getPrefs().edit()
                .putInt("side", side)
                .putFloat("y_ratio", ratio)
                .apply();
    }

    /**
     * 按保存的百分比应用大小、透明度与背景，并在布局后重新摆放位置。
     */
    public void updateAppearance() {
        // The percent is clamped twice, first by getSizePercent and then by computeButtonSize, and
        // the result in dp is then converted to pixels.
        int sizePx = UiUtils.dp(getContext(), computeButtonSize(getSizePercent(getContext())));
        setAlpha(getAlphaPercent(getContext()) / 100f);
        // Alpha is applied on every call, but the background and layout params are rebuilt only
        // when the pixel size changes.
        if (currentSizePx != sizePx) {
            currentSizePx = sizePx;
            setBackground(createCircleDrawable(getContext(), sizePx));
            ViewGroup.LayoutParams lp = getLayoutParams();
            if (lp != null) {
                lp.width = sizePx;
                lp.height = sizePx;
                setLayoutParams(lp);
            }
        }
        // Placement is posted so that the setLayoutParams change can lay out first.
        // repositionPending keeps retrying until getWidth matches.
        post(() -> repositionAfterLayout(sizePx));
    }

    /** 球心位于父容器水平中线右侧（含中线）或无法判断时返回 true。 */
    public boolean isOnRightHalf() {
        // When there is no View parent, or the parent has not been measured, the method answers
        // true.
        if (!(getParent() instanceof View)) return true;
        View parent = (View) getParent();
        if (parent.getWidth() == 0) return true;
        return getX() + getWidth() / 2f >= parent.getWidth() / 2f;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // attached is never reset, so updateAppearance is scheduled only on the first attach.
        // Later reattachments keep the current appearance.
        if (!attached) {
            attached = true;
            post(this::updateAppearance);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!(getParent() instanceof View)) {
            return super.onTouchEvent(event);
        }
        View boundary = (View) getParent();
        int action = event.getActionMasked();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // Cancelling a running snap animation lets a new drag start from the button's
                // current X.
                animate().cancel();
                // Raw screen coordinates are used because setX and setY move the view itself.
                // View-relative coordinates would shift with every move.
                touchDownRawX = event.getRawX();
                touchDownRawY = event.getRawY();
                startX = getX();
                startY = getY();
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE: {
                float dx = event.getRawX() - touchDownRawX;
                float dy = event.getRawY() - touchDownRawY;
                // A drag starts once the total distance exceeds the slop. For example, dx 6 and dy
                // 8 give 10, which is a drag if the slop is 8. The start listener fires once per
                // gesture.
                if (!dragging && Math.hypot(dx, dy) > touchSlop) {
                    dragging = true;
                    if (dragStartListener != null) {
                        dragStartListener.onDragStart(this);
                    }
                }
                if (dragging) {
                    // 拖动期间阻止父视图拦截触摸事件
                    getParent().requestDisallowInterceptTouchEvent(true);
                    // The button is kept at least edgeMargin from every side of the parent. clamp
                    // returns min when the parent is too small.
                    float nextX = clamp(startX + dx, edgeMargin,
                            boundary.getWidth() - getWidth() - edgeMargin);
                    float nextY = clamp(startY + dy, edgeMargin,
                            boundary.getHeight() - getHeight() - edgeMargin);
                    setX(nextX);
                    setY(nextY);
                }
                return true;
            }
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    snapToEdge(boundary);
                } else {
                    // A press that never passed the slop counts as a tap.
                    performClick();
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture still snaps and saves its position if it was a drag, but it
                // never counts as a click.
                if (dragging) {
                    snapToEdge(boundary);
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    @Override
    public boolean performClick() {
        // The action listener runs before super.performClick, which then calls any OnClickListener
        // and sends the accessibility click event.
        if (actionClickListener != null) {
            actionClickListener.onActionClick(this);
        }
        return super.performClick();
    }

    public void setOnActionClickListener(OnActionClickListener listener) {
        this.actionClickListener = listener;
    }

    public void setOnDragStartListener(OnDragStartListener listener) {
        this.dragStartListener = listener;
    }
}
