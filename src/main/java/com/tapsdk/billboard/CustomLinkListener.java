package com.tapsdk.billboard;

public interface CustomLinkListener {
    void onCustomUrlClick(String url);
}
