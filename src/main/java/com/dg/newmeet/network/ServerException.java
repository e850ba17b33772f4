package com.dg.newmeet.network;

public class ServerException extends Exception {

    public ServerException(int responseCode, String message) {
        super(message);
    }


}
