/*
 * Checked exception whose message is exactly the given description.
 */
package com.zentebex.evo.android.coresdk.error;

@SuppressWarnings("unused")
public class EVOConnectionException extends AbstractEVOException {

    public EVOConnectionException(String what) {
        super(what);
    }
}
