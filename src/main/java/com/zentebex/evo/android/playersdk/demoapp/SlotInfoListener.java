/*
 * Declares an empty listener interface for slots, with no callbacks.
 */
package com.zentebex.evo.android.playersdk.demoapp;

public interface SlotInfoListener
{
}
