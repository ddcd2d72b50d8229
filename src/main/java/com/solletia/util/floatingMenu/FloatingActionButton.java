package com.solletia.util.floatingMenu;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageButton;

/**
 * A small round button with an icon and a title, used inside {@link FloatingActionsMenu}.
 * <p>
 * From XML it reads the usual ImageButton attributes: {@code android:src} is the icon and
 * {@code android:contentDescription} is the title (shown as a label beside the button by the
 * menu). Without an {@code android:background} it draws a white circle (tintable with
 * {@code android:backgroundTint}). With wrap_content it is 40dp across (56dp as a menu's main
 * button).
 */
public class FloatingActionButton extends AppCompatImageButton {

    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    static final int DIAMETER_MINI_DP = 40;
    static final int DIAMETER_NORMAL_DP = 56;

    private int diameter;

    public FloatingActionButton(Context context) {
        this(context, null);
    }

    public FloatingActionButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FloatingActionButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        diameter = dp(DIAMETER_MINI_DP);
        if (attrs == null || attrs.getAttributeValue(ANDROID_NS, "background") == null) {
            GradientDrawable circle = new GradientDrawable();
            circle.setShape(GradientDrawable.OVAL);
            circle.setColor(Color.WHITE);
            setBackground(circle);
        }
        if (attrs == null || attrs.getAttributeValue(ANDROID_NS, "scaleType") == null) {
            setScaleType(ImageView.ScaleType.FIT_CENTER);
        }
        if (attrs == null || attrs.getAttributeValue(ANDROID_NS, "padding") == null) {
            int padding = dp(8);
            setPadding(padding, padding, padding, padding);
        }
        if (Build.VERSION.SDK_INT >= 21) {
            setElevation(dp(4));
        }
    }

    /** Shows the drawable resource as the icon. */
    public void setIcon(int resId) {
        setImageResource(resId);
    }

    /** The button's title; the menu shows it as a label and it is the spoken description. */
    public String getTitle() {
        CharSequence description = getContentDescription();
        return description == null ? null : description.toString();
    }

    public void setTitle(String title) {
        setContentDescription(title);
    }

    /** The size used for wrap_content, in pixels. */
    void setDiameter(int diameterPx) {
        diameter = diameterPx;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        ViewGroup.LayoutParams lp = getLayoutParams();
        boolean wrapWidth = lp == null || lp.width == ViewGroup.LayoutParams.WRAP_CONTENT;
        boolean wrapHeight = lp == null || lp.height == ViewGroup.LayoutParams.WRAP_CONTENT;
        if (wrapWidth && wrapHeight) {
            int size = resolveSize(diameter, widthMeasureSpec);
            size = Math.min(size, resolveSize(diameter, heightMeasureSpec));
            setMeasuredDimension(size, size);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    int dp(float value) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics()));
    }
}
