/*
 * Checked exception carrying an HTTP status code, the raw response body and a ResponseStatus
 * category, all fixed by the constructor and only readable afterward.
 */
package com.zentebex.evo.android.coresdk.error;

@SuppressWarnings("unused")
public class EVOBackendException  extends AbstractEVOException {

    private int statusCode;
    private String responseBody;
    private ResponseStatus responseStatus;

    public EVOBackendException(int statusCode, String responseBody, ResponseStatus responseStatus) {
        // The message is built from code and category: 404 with NOT_FOUND gives "HTTP 404
        // (NOT_FOUND)", and a null status prints as "null".
        super("HTTP " + statusCode + " (" + responseStatus + ")");
        this.statusCode = statusCode;
        this.responseBody = responseBody;
        this.responseStatus = responseStatus;
    }


    public int getStatusCode(){
        return statusCode;
    }

    public String getResponseBody(){
        return responseBody;
    }

    public ResponseStatus getResponseStatus(){
        return responseStatus;
    }


    public enum ResponseStatus{
        OK, CONNECTION_ERROR, PARSING_ERROR, TOO_MANY_USERS, UNAUTHORIZED, NOT_FOUND
    }
}
