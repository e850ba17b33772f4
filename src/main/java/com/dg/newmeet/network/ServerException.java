/*
 * Checked exception carrying the server's numeric response code alongside its message, read back
 * through getResponseCode.
 */
package com.dg.newmeet.network;

public class ServerException extends Exception {

    private final int responseCode;

    public ServerException(int responseCode, String message) {
        super(message);
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }


}
