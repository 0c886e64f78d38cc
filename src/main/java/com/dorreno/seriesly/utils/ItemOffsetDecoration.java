/*
 * Gives every RecyclerView item mItemOffset pixels of space above and below and none at the sides;
 * the public constructor always uses DEFAULT_ITEM_OFFSET of 15.
 */
package com.dorreno.seriesly.utils;

import android.content.Context;
import android.graphics.Rect;
import android.support.annotation.DimenRes;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class ItemOffsetDecoration  extends RecyclerView.ItemDecoration {

    private int mItemOffset;

    private static final int DEFAULT_ITEM_OFFSET = 15;

    private ItemOffsetDecoration(int itemOffset) {
        mItemOffset = itemOffset;
    }

    public ItemOffsetDecoration(@NonNull Context context, @DimenRes int itemOffsetId) {
        this(DEFAULT_ITEM_OFFSET);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        // Replaces whatever the superclass call set, so two neighbouring items end up 15 + 15 = 30
        // pixels apart.
        outRect.set(0, mItemOffset, 0, mItemOffset);
    }
}
