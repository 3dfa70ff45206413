/*
 * Subclasses RecyclerView so that the adapter is dropped whenever the view leaves its window; the
 * three constructors only pass their arguments to the platform constructors.
 */
package com.pritafen.chinesemusic;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {

    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onDetachedFromWindow() {
        // The super call runs first, and the swap after it passes true so that the current item
        // views are also removed and recycled.
        super.onDetachedFromWindow();

        // Release the adapter once the view is detached from its window.
        swapAdapter(null, true);
    }
}
