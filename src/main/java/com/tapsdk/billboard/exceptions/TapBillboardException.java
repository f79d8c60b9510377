package com.tapsdk.billboard.exceptions;

public class TapBillboardException extends Exception {
    public TapBillboardException(Throwable cause) {
        super(cause);
    }
}
