/*
 * A grid layout manager that always lays items out right to left, whatever the device's layout
 * direction.
 */
package net.seltetor.shahrdary.customClasses;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;

public class RTLGridLayoutManager extends GridLayoutManager {

    public RTLGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    @Override
    protected boolean isLayoutRTL() {
        return true;
    }

}
