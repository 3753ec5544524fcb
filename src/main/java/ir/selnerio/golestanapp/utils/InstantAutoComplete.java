/*
 * Each constructor sets the threshold to 0, and enoughToFilter always answers true, so filtering
 * never waits for typed characters. When the view gains focus, it filters with its current text,
 * even empty text, and opens the list.
 */
package ir.selnerio.golestanapp.utils;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

/**
 * An AutoCompleteTextView that filters with any text, even none, and opens its list as soon as it
 * gets the focus.
 */
public class InstantAutoComplete extends AutoCompleteTextView {

    public InstantAutoComplete(Context context) {
        super(context);
        setThreshold(0);
    }

    public InstantAutoComplete(Context context, AttributeSet attrs) {
        super(context, attrs);
        setThreshold(0);
    }

    public InstantAutoComplete(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setThreshold(0);
    }

    @Override
    public boolean enoughToFilter() {
        return true;
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        // showDropDown needs the view to be attached to a window, and filtering needs an adapter.
        // Without either, a focus change only gets the default handling.
        if (focused && getAdapter() != null && getWindowToken() != null) {
            performFiltering(getText(), 0);
            showDropDown();
        }
    }
}
