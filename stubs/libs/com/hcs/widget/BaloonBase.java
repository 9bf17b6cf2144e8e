// Replacement for the HCS widget library's BaloonBase (written from its callers): a ViewGroup laid over the
// whole map overlay that shows its content views as a balloon whose tip (bottom centre) stands at the screen
// point given to setBaloonInPosition.
package com.hcs.widget;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

public class BaloonBase extends ViewGroup {
    /** Which kind of content the caller last put in the balloon. */
    public int baloonType;
    private int mX;
    private int mY;

    public BaloonBase(Context context) {
        super(context);
    }

    public void setBaloonInPosition(int x, int y) {
        mX = x;
        mY = y;
        placeChildren();
        invalidate();
    }

    /** Left and top of content of the given size, for the tip at (x, y). */
    protected int contentLeft(int x, int width) {
        return x - width / 2;
    }

    protected int contentTop(int y, int height) {
        return y - height;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        placeChildren();
    }

    private void placeChildren() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            LayoutParams lp = child.getLayoutParams();
            child.measure(childSpec(lp == null ? LayoutParams.WRAP_CONTENT : lp.width),
                    childSpec(lp == null ? LayoutParams.WRAP_CONTENT : lp.height));
            int w = child.getMeasuredWidth();
            int h = child.getMeasuredHeight();
            int left = contentLeft(mX, w);
            int top = contentTop(mY, h);
            child.layout(left, top, left + w, top + h);
        }
    }

    /** A tap hits the balloon on its content only, not on the whole overlay it lies over. */
    @Override
    public void getHitRect(Rect outRect) {
        outRect.setEmpty();
        for (int i = 0; i < getChildCount(); i++) {
            View c = getChildAt(i);
            if (c.getVisibility() != GONE) {
                outRect.union(getLeft() + c.getLeft(), getTop() + c.getTop(), getLeft() + c.getRight(), getTop() + c.getBottom());
            }
        }
    }

    private static int childSpec(int size) {
        return size >= 0 ? MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY)
                : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
    }
}
