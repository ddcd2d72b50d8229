/*
 * Lays out and animates a floating menu made of a main button built in code and the
 * FloatingActionButton children declared inside it; each child with a title also gets a generated
 * TextView label. The constructor reads gravity once into expandUp and alignLeft. onFinishInflate
 * collects the children into buttons and labels, and from then on the expanded flag decides
 * whether showItems shows or hides them. onMeasure and onLayout both skip GONE buttons, so a
 * collapsed menu measures to the main button plus padding, while an expanded one stacks rows away
 * from the main button with spacing between them.
 */
package com.solletia.util.floatingMenu;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A floating menu: one main button ({@link #mAddButton}) that expands and collapses a column of
 * {@link FloatingActionButton}s, each with its title as a label beside it.
 * <p>
 * The child buttons are declared inside the menu in XML. {@code android:gravity} places the
 * column: with {@code bottom} the buttons open upwards from the main button, otherwise downwards;
 * with {@code start}/{@code left} the buttons are on the left and the labels on their right,
 * otherwise (the default) the buttons are on the right. {@code android:src} on the menu is the
 * main button's first icon. The menu starts collapsed; tapping the main button toggles it.
 */
public class FloatingActionsMenu extends ViewGroup {

    private static final String TAG = "FloatingActionsMenu";
    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    /**
     * Length of each show or hide animation; a collapsing item stays VISIBLE, and keeps its place
     * in layout, until this time has passed.
     */
    private static final int ANIMATION_MS = 200;

    /** The main button; its icon shows the current choice. */
    public final FloatingActionButton mAddButton;

    /**
     * Holds the collected buttons in XML order; layout stacks them outward from the main button in
     * this order.
     */
    private final List<FloatingActionButton> buttons = new ArrayList<>();
    /**
     * Has an entry only for a button whose title is non-empty, so a null lookup means that row has
     * no label.
     */
    private final Map<FloatingActionButton, TextView> labels = new HashMap<>();
    /**
     * Gap in pixels between the main button and the first row, and between one row and the next.
     */
    private final int spacing;
    private final int labelMargin;
    /**
     * Fixed at construction; it is true only when the vertical gravity bits are exactly BOTTOM.
     */
    private final boolean expandUp;
    private final boolean alignLeft;
    /**
     * Starts false, so the buttons are hidden as soon as they are collected.
     */
    private boolean expanded;

    public FloatingActionsMenu(Context context) {
        this(context, null);
    }

    public FloatingActionsMenu(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FloatingActionsMenu(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        spacing = dp(12);
        labelMargin = dp(8);

        // Used when there are no attrs and also when gravity is absent, because it is the default
        // passed to getInt.
        int gravity = Gravity.TOP | Gravity.END;
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.gravity});
            gravity = a.getInt(0, gravity);
            a.recycle();
        }
        // For example, bottom|start gives BOTTOM, so expandUp is true; center_vertical, or gravity
        // with no vertical bits, gives false.
        expandUp = (gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM;
        // getAbsoluteGravity turns START or END into LEFT or RIGHT according to the layout
        // direction; for example, END in a left-to-right layout gives RIGHT, so alignLeft is
        // false.
        int horizontal = Gravity.getAbsoluteGravity(gravity, getLayoutDirection()) & Gravity.HORIZONTAL_GRAVITY_MASK;
        alignLeft = horizontal == Gravity.LEFT;

        mAddButton = new FloatingActionButton(context);
        // The main button uses the 56dp wrap size instead of the 40dp default, and less padding
        // than the children.
        mAddButton.setDiameter(dp(FloatingActionButton.DIAMETER_NORMAL_DP));
        mAddButton.setPadding(dp(4), dp(4), dp(4), dp(4));
        if (Build.VERSION.SDK_INT >= 21) {
            mAddButton.setElevation(dp(6));
        }
        // Reads the raw resource id; it is 0 when src is missing or not a resource reference, and
        // then the main button keeps no icon.
        int icon = attrs == null ? 0 : attrs.getAttributeResourceValue(ANDROID_NS, "src", 0);
        if (icon != 0) {
            mAddButton.setIcon(icon);
        }
        mAddButton.setOnClickListener(v -> toggle());
        // Added before any XML child exists, so it is child 0 until collectButtons brings it to
        // the front.
        addView(mAddButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // XML children are attached only once inflation finishes, so collection can't happen in
        // the constructor; a menu created without inflation never collects any buttons.
        collectButtons();
    }

    /** Takes every child button (in XML order) into the column and gives each titled one a label. */
    private void collectButtons() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Label TextViews appended inside this loop are reached later in it but fail the
            // instanceof check; the contains check keeps a button from being added twice.
            if (child instanceof FloatingActionButton && child != mAddButton && !buttons.contains(child)) {
                FloatingActionButton button = (FloatingActionButton) child;
                buttons.add(button);
                String title = button.getTitle();
                if (!TextUtils.isEmpty(title)) {
                    TextView label = createLabel(title);
                    // Tapping the label forwards to the button, so both use the button's one click
                    // listener.
                    label.setOnClickListener(v -> button.performClick());
                    labels.put(button, label);
                    addView(label, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
                }
            }
        }
        // the main button is drawn over the others
        if (indexOfChild(mAddButton) != getChildCount() - 1) {
            // bringToFront moves the main button to the last child index, which is drawn last and
            // so on top.
            mAddButton.bringToFront();
        }
        // Hides the collected items without animation, because expanded is still false here.
        showItems(expanded, false);
    }

    /**
     * Builds the label style in code: single-line white 14sp text on a rounded, filled background.
     */
    private TextView createLabel(String title) {
        TextView label = new TextView(getContext());
        label.setText(title);
        label.setTextColor(Color.WHITE);
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        label.setSingleLine(true);
        label.setPadding(dp(8), dp(4), dp(8), dp(4));
        GradientDrawable background = new GradientDrawable();
        background.setColor(0xCC333333);
        background.setCornerRadius(dp(4));
        label.setBackground(background);
        return label;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void toggle() {
        if (expanded) {
            collapse();
        } else {
            expand();
        }
    }

    /** Opens the column of buttons. */
    public void expand() {
        // Repeat calls are no-ops, so no animation restarts when the menu is already open.
        if (expanded) {
            return;
        }
        Log.d(TAG, "expand");
        expanded = true;
        showItems(true, true);
    }

    /** Closes the column with a short animation. */
    public void collapse() {
        if (!expanded) {
            return;
        }
        Log.d(TAG, "collapse");
        expanded = false;
        showItems(false, true);
    }

    /** Closes the column at once. */
    public void collapseImmediately() {
        // Unlike collapse, this runs even when already collapsed, cancelling any running animation
        // and hiding the items at once.
        expanded = false;
        showItems(false, false);
    }

    private void showItems(boolean show, boolean animate) {
        // Items slide in from the main button's side: with expandUp the offset is positive,
        // meaning downward. At density 2 it is +32px for expandUp and -32px otherwise.
        float offset = dp(16) * (expandUp ? 1 : -1);
        for (FloatingActionButton button : buttons) {
            showItem(button, show, animate, offset);
            TextView label = labels.get(button);
            if (label != null) {
                showItem(label, show, animate, offset);
            }
        }
    }

    private void showItem(View view, boolean show, boolean animate, float offset) {
        // A cancelled animation doesn't run its end action, so a hide that is still running can't
        // later set GONE on an item that has just been shown again.
        view.animate().cancel();
        if (!animate) {
            // Clears any alpha or offset left over from an interrupted animation.
            view.setAlpha(1f);
            view.setTranslationY(0f);
            view.setVisibility(show ? VISIBLE : GONE);
            return;
        }
        if (show) {
            view.setVisibility(VISIBLE);
            view.setAlpha(0f);
            view.setTranslationY(offset);
            view.animate().alpha(1f).translationY(0f).setDuration(ANIMATION_MS);
        } else {
            view.animate().alpha(0f).translationY(offset).setDuration(ANIMATION_MS)
                    .withEndAction(() -> {
                        // Setting GONE only after the fade keeps the item measured and laid out
                        // while it fades; the reset means the next show starts from a clean state.
                        view.setVisibility(GONE);
                        view.setAlpha(1f);
                        view.setTranslationY(0f);
                    });
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Children are measured without limits, so the menu's own constraints are applied only to
        // its total at the end.
        int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        measureChild(mAddButton, unspecified, unspecified);
        int buttonColumn = mAddButton.getMeasuredWidth();
        int labelColumn = 0;
        int height = mAddButton.getMeasuredHeight();
        for (FloatingActionButton button : buttons) {
            if (button.getVisibility() == GONE) {
                continue;
            }
            measureChild(button, unspecified, unspecified);
            int rowHeight = button.getMeasuredHeight();
            buttonColumn = Math.max(buttonColumn, button.getMeasuredWidth());
            TextView label = labels.get(button);
            if (label != null && label.getVisibility() != GONE) {
                measureChild(label, unspecified, unspecified);
                // Adds labelMargin only to a row that has a visible label, so with no labels the
                // width is just the button column.
                labelColumn = Math.max(labelColumn, label.getMeasuredWidth() + labelMargin);
                rowHeight = Math.max(rowHeight, label.getMeasuredHeight());
            }
            // For example, with a 56dp main button, two 40dp buttons and spacing of 12dp, the
            // height is 56 + (12 + 40) * 2 = 160dp before padding.
            height += spacing + rowHeight;
        }
        int width = buttonColumn + labelColumn + getPaddingLeft() + getPaddingRight();
        height += getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int height = b - t;
        // Repeats onMeasure's column width so the centre line matches the width that was measured.
        int buttonColumn = mAddButton.getMeasuredWidth();
        for (FloatingActionButton button : buttons) {
            if (button.getVisibility() != GONE) {
                buttonColumn = Math.max(buttonColumn, button.getMeasuredWidth());
            }
        }
        // x of the buttons' common centre line
        int centerX = alignLeft ? getPaddingLeft() + buttonColumn / 2
                : width - getPaddingRight() - buttonColumn / 2;

        int mainHeight = mAddButton.getMeasuredHeight();
        // With expandUp the main button sits at the bottom edge inside the padding, and the rows
        // grow upward from it.
        int mainTop = expandUp ? height - getPaddingBottom() - mainHeight : getPaddingTop();
        layoutCentered(mAddButton, centerX, mainTop);

        // The cursor is the bottom edge of the next row when expanding up, and its top edge
        // otherwise.
        int y = expandUp ? mainTop - spacing : mainTop + mainHeight + spacing;
        for (FloatingActionButton button : buttons) {
            if (button.getVisibility() == GONE) {
                continue;
            }
            TextView label = labels.get(button);
            boolean hasLabel = label != null && label.getVisibility() != GONE;
            int rowHeight = Math.max(button.getMeasuredHeight(), hasLabel ? label.getMeasuredHeight() : 0);
            int rowTop = expandUp ? y - rowHeight : y;
            // The button and its label are both centred on this row centre, so a taller label does
            // not move the button off its row.
            int rowCenterY = rowTop + rowHeight / 2;

            layoutCentered(button, centerX, rowCenterY - button.getMeasuredHeight() / 2);
            if (hasLabel) {
                int labelWidth = label.getMeasuredWidth();
                int labelTop = rowCenterY - label.getMeasuredHeight() / 2;
                // Labels sit past the column edge, not the button's own edge, so they line up. For
                // example, right-aligned with centerX 172, a column of 56, a margin of 8 and a
                // label of 100 gives a left of 172 - 28 - 8 - 100 = 36.
                int labelLeft = alignLeft ? centerX + buttonColumn / 2 + labelMargin
                        : centerX - buttonColumn / 2 - labelMargin - labelWidth;
                label.layout(labelLeft, labelTop, labelLeft + labelWidth, labelTop + label.getMeasuredHeight());
            }
            // Moves the cursor past this row and its spacing, in the direction of expansion.
            y = expandUp ? rowTop - spacing : rowTop + rowHeight + spacing;
        }
    }

    private static void layoutCentered(View view, int centerX, int top) {
        int w = view.getMeasuredWidth();
        // Integer halving means an odd width lands half a pixel left of centerX.
        int left = centerX - w / 2;
        view.layout(left, top, left + w, top + view.getMeasuredHeight());
    }

    /**
     * Rounds to the nearest pixel, so the same dp value always gives the same size here and in
     * FloatingActionButton.
     */
    private int dp(float value) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics()));
    }
}
