/*
 * Checked exception; getMessage returns the text passed to the constructor.
 */
package com.zentebex.evo.android.coresdk.error;

@SuppressWarnings("unused")
public class EVOParserException extends AbstractEVOException {

    public EVOParserException(String what) {
        super(what);
    }


}
