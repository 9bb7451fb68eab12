/*
 * A RecyclerView that drops its adapter whenever it leaves the window; the three constructors only
 * pass their arguments to the matching superclass constructors.
 */
package com.welvevex.newalbum;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

// Override onDetachedFromWindow to clear adapter
public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView (Context context) {
        super(context);
    }

    public DetachingRecyclerView (Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView (Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDetachedFromWindow () {
        super.onDetachedFromWindow();
        // Passing true recycles the child views currently shown while the adapter is replaced with
        // null.
        swapAdapter(null, true);
    }
}
