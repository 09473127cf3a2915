/*
 * Main slot: a Slot built with slot number -1, whose setMode only delegates to Slot.
 */
package com.zentebex.evo.android.playersdk.demoapp;

import android.content.Context;

public class SlotMain extends Slot
{
    SlotMain(Context context, SlotMode mode)
    {
        super(context, mode, -1);
    }

    @Override
    public void setMode(SlotMode newMode) {
        super.setMode(newMode);
    }

}
