/*
 * Base checked exception holding one description that getMessage returns through getWhat;
 * subclasses supply only that text.
 */
package com.zentebex.evo.android.coresdk.error;

abstract public class AbstractEVOException extends Exception {

    private String what;

    protected AbstractEVOException(String what) {
        this.what = what;
    }

    public String getWhat(){
        return this.what;
    }

    public String getMessage(){
        return getWhat();
    }

}
