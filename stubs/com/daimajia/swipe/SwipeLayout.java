// Stand-in for AndroidSwipeLayout's SwipeLayout (com.daimajia.swipe:library), which no registry
// here serves. Not the real library: a FrameLayout whose last child (the surface view) lies over
// the first (the bottom view); a horizontal drag slides the surface aside, by up to the bottom
// view's width, towards the side away from where the bottom view sits, and on release it snaps
// open when dragged past half of that width and closed otherwise.
package com.daimajia.swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class SwipeLayout extends FrameLayout {

    private final int touchSlop;
    private float downX, downY, startTranslation;
    private boolean dragging;

    public SwipeLayout(Context context) {
        this(context, null);
    }

    public SwipeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwipeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /** The last child, drawn over the others; null when there is none. */
    public View getSurfaceView() {
        return getChildCount() == 0 ? null : getChildAt(getChildCount() - 1);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return track(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Returning true for DOWN keeps the rest of the gesture coming here when no child took it.
        return track(ev) || ev.getActionMasked() == MotionEvent.ACTION_DOWN || super.onTouchEvent(ev);
    }

    /** Follows one gesture; true while it is a horizontal drag of the surface. */
    private boolean track(MotionEvent ev) {
        View surface = getSurfaceView();
        if (surface == null || getChildCount() < 2)
            return false;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                startTranslation = surface.getTranslationX();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - downX;
                if (!dragging && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(ev.getY() - downY)) {
                    dragging = true;
                    if (getParent() != null)
                        getParent().requestDisallowInterceptTouchEvent(true);
                }
                if (dragging)
                    surface.setTranslationX(Math.max(minTranslation(), Math.min(maxTranslation(), startTranslation + dx)));
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    float t = surface.getTranslationX();
                    if (t < 0)
                        surface.setTranslationX(t < minTranslation() / 2 ? minTranslation() : 0);
                    else
                        surface.setTranslationX(t > maxTranslation() / 2 ? maxTranslation() : 0);
                    dragging = false;
                    return true;
                }
                break;
        }
        return dragging;
    }

    /** Leftmost surface position: minus the bottom view's width when it sits at the right edge. */
    private float minTranslation() {
        View bottom = getChildAt(0);
        return bottom.getRight() >= getWidth() - getPaddingRight() ? -bottom.getWidth() : 0;
    }

    /** Rightmost surface position: the bottom view's width when it sits at the left edge. */
    private float maxTranslation() {
        View bottom = getChildAt(0);
        return bottom.getLeft() <= getPaddingLeft() ? bottom.getWidth() : 0;
    }
}
