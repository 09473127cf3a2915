package com.zentebex.evo.android.playersdk.demoapp;

import android.widget.GridLayout;

final class Utils {

    private Utils() {
    }

    /**
     * The most even grid that holds count cells: ceil(sqrt(count)) cells along the grid's longer
     * side, and as many rows of those as needed along the other (4 gives 2x2, 3 gives 2x2,
     * 2 gives 1x2 in a wide grid and 2x1 in a tall one).
     */
    static LayoutInfo getLayoutInfoForCameraCount(GridLayout grid, int count) {
        if (count <= 0) {
            return new LayoutInfo(0, 0);
        }
        int longSide = (int) Math.ceil(Math.sqrt(count));
        int shortSide = (count + longSide - 1) / longSide;
        if (grid.getMeasuredHeight() > grid.getMeasuredWidth()) {
            return new LayoutInfo(longSide, shortSide);
        }
        return new LayoutInfo(shortSide, longSide);
    }
}
