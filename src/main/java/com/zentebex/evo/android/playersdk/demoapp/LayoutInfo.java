/*
 * Holds a grid size as public, mutable row and column counts.
 */
package com.zentebex.evo.android.playersdk.demoapp;

public class LayoutInfo {
    public int rows;
    public int columns;

    public LayoutInfo(int rows, int columns) {
        this.rows = rows;
        this.columns = columns;
    }
}
