/*
 * A RecyclerView that drops its adapter whenever it is detached from a window, so the adapter is
 * no longer attached to a view that has left the screen.
 */
package com.mivorio.dev722938.app819171;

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
        super.onDetachedFromWindow();
        // Passing true also recycles the current item views; the adapter must be set again if the
        // view is reattached.
        swapAdapter(null, true);
    }
}
