/*
 * Static builders for the programmatic Android UI. Each method creates a view or layout, applies
 * fixed layout parameters, padding, opacity or a click listener, and returns it without attaching
 * it to a parent. The builders keep no state, so calls are independent. Weighted layout params
 * only take effect when the caller places the result inside a LinearLayout of the matching
 * orientation.
 */
package com.seldetra.socksserverultimate;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public final class UiFactory {
    /**
     * Create a StateListDrawable that shows different drawables for pressed/unpressed states.
     */
    public static StateListDrawable createPressedStateDrawable(Drawable normal, Drawable pressed) {
        StateListDrawable stateListDrawable = new StateListDrawable();
        stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, pressed);
        // The negated attribute matches only when the view is not pressed, so exactly one of the
        // two drawables applies at any moment.
        stateListDrawable.addState(new int[]{-android.R.attr.state_pressed}, normal);
        return stateListDrawable;
    }

    /**
     * Create a CheckBox with the given label and checked state.
     */
    public static CheckBox createCheckBox(Context context, String label, boolean checked) {
        CheckBox checkBox = new CheckBox(context);
        checkBox.setText(label);
        checkBox.setChecked(checked);
        return checkBox;
    }

    /**
     * Create a single-line EditText holding a number limited to the given range.
     */
    public static EditText createNumberEditText(Context context, int value, int min, int max) {
        EditText editText = new EditText(context);
        // The initial value is set before the filter is installed, so it appears even when it lies
        // outside min to max; only later edits pass through the filter.
        editText.setText(String.valueOf(value));
        editText.setSingleLine();
        // The number class without the signed flag gives a digits-only input, so a minus sign
        // can't be typed.
        editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        // Alpha 255 makes the default background fully opaque.
        editText.getBackground().setAlpha(255);
        // setFilters replaces the whole filter array, so any filters the EditText already had are
        // dropped.
        editText.setFilters(new InputFilter[]{new NumberRangeFilter(min, max)});
        return editText;
    }

    /**
     * Create a vertical linear layout.
     */
    public static LinearLayout createVerticalLayout(Context context) {
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        return linearLayout;
    }

    /**
     * Create a vertical layout containing an ImageButton + text label.
     * The button shows different images for pressed/unpressed states.
     */
    public static LinearLayout createImageButtonWithLabel(Context context, String label, int normalResId, int pressedResId, View.OnClickListener onClickListener) {
        // Outer container
        LinearLayout outerLayout = new LinearLayout(context);
        outerLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams outerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        outerParams.setMargins(0, 0, 0, 0);
        outerLayout.setLayoutParams(outerParams);
        outerLayout.setPadding(0, 0, 0, 0);

        // ImageButton with state selector (pressed vs normal)
        ImageButton imageButton = new ImageButton(context);
        // Uses the fixed id 101, the same id that createButton sets.
        imageButton.setId(101);
        // Weight 1.0 gives the button the outer layout's spare height. MATCH_PARENT widens it only
        // to the outer layout's wrapped width.
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
        buttonParams.setMargins(0, 0, 0, 0);
        buttonParams.gravity = Gravity.CENTER_VERTICAL;
        imageButton.setLayoutParams(buttonParams);
        imageButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        // Alpha 0 hides the default button background so that only the state images show.
        imageButton.getBackground().setAlpha(0);
        StateListDrawable stateListDrawable = new StateListDrawable();
        stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, context.getResources().getDrawable(pressedResId));
        stateListDrawable.addState(new int[]{-android.R.attr.state_pressed}, context.getResources().getDrawable(normalResId));
        imageButton.setImageDrawable(stateListDrawable);
        imageButton.setPadding(0, 0, 0, 0);
        imageButton.setOnClickListener(onClickListener);

        // Text label below the button
        TextView textView = new TextView(context);
        textView.setText(label);
        textView.setGravity(Gravity.CENTER);
        // The label shares the listener, so tapping the text does the same as tapping the image.
        textView.setOnClickListener(onClickListener);
        textView.setPadding(0, 0, 0, 0);

        // The order of these calls places the image above the label.
        outerLayout.addView(imageButton);
        outerLayout.addView(textView);
        return outerLayout;
    }

    /**
     * Create a TextView with the given text.
     */
    public static TextView createTextView(Context context, String text) {
        TextView textView = new TextView(context);
        textView.setText(text);
        return textView;
    }

    /**
     * Create a horizontal linear layout that fills the width.
     */
    public static LinearLayout createHorizontalLayout(Context context) {
        LinearLayout linearLayout = new LinearLayout(context);
        // Fills the parent's width, while the height wraps the content.
        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        return linearLayout;
    }

    /**
     * Create a TextView with slightly larger text (used for section headings).
     */
    public static TextView createTitleTextView(Context context, String text) {
        TextView textView = new TextView(context);
        // getTextSize returns pixels but setTextSize(float) takes sp. For example, 28 px at a
        // scale of 2 becomes 32 sp, which is drawn at 64 px.
        textView.setTextSize(textView.getTextSize() + 4.0f);
        textView.setText(text);
        return textView;
    }

    /**
     * Create an EditText with the given text content. Single-line, fully opaque background.
     */
    public static EditText createEditText(Context context, String text) {
        EditText editText = new EditText(context);
        // String.valueOf turns a null text into the word "null".
        editText.setText(String.valueOf(text));
        editText.setSingleLine();
        editText.getBackground().setAlpha(255);
        return editText;
    }

    /**
     * Create a black vertical divider spacer for use in horizontal layouts.
     */
    public static LinearLayout createSpacer(Context context) {
        LinearLayout linearLayout = new LinearLayout(context);
        // The base width is 1 px, but weight 1.0 also gives the spacer a share of a horizontal
        // parent's spare width; its height matches the parent.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(1, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
        params.setMargins(0, 0, 0, 0);
        linearLayout.setLayoutParams(params);
        linearLayout.setBackgroundColor(Color.BLACK);
        return linearLayout;
    }

    /**
     * Create a hidden (invisible) button placeholder with weight layout.
     */
    public static Button createHiddenButton(Context context) {
        Button button = new Button(context);
        button.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
        // INVISIBLE, unlike GONE, keeps the button's space, so it reserves a weighted slot as wide
        // as a real button. The placeholder text gives it a normal button height.
        button.setText("temp");
        button.getBackground().setAlpha(255);
        button.setVisibility(View.INVISIBLE);
        return button;
    }

    /**
     * Create a weighted button.
     */
    public static Button createButton(Context context) {
        Button button = new Button(context);
        // Fixed id 101, shared with the button in createImageButtonWithLabel.
        button.setId(101);
        // With equal weights and MATCH_PARENT width, several of these buttons in one horizontal
        // row end up the same width.
        button.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
        button.getBackground().setAlpha(255);
        return button;
    }

    /**
     * Create a ScrollView container.
     */
    public static ScrollView createScrollView(Context context) {
        return new ScrollView(context);
    }
}
