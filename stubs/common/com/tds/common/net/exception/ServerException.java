package com.tds.common.net.exception;

/** Stand-in for the common library's failed answer: its HTTP status. */
public class ServerException extends RuntimeException {
    public final int statusCode;

    public ServerException(int statusCode, String body) {
        super("HTTP " + statusCode + ": " + body);
        this.statusCode = statusCode;
    }
}
