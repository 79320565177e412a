/*
 * An auto-complete field that opens its suggestion list as soon as it gains focus, and filters on
 * any input length, including empty text.
 */
package com.telmevio.maroonnova.ui.widgets;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

public class CustomAutoCompleteTextView extends AppCompatAutoCompleteTextView {

    public CustomAutoCompleteTextView(Context context) {
        super(context);
    }

    public CustomAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomAutoCompleteTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        // This runs only when an adapter filter exists. The list is shown first, and then
        // filtering runs on the current text, so suggestions appear even before anything is typed.
        if (focused && this.getFilter() != null) {
            this.showDropDown();
            this.performFiltering(this.getText(),0);
        }
    }

    @Override
    public boolean enoughToFilter() {
        // Returning true lets filtering run with zero characters typed, which the focus handler
        // depends on.
        return true;
    }
}
