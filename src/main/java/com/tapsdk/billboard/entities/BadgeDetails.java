package com.tapsdk.billboard.entities;

public class BadgeDetails {
    /** 1 while this device has unread announcements, else 0. */
    public int showRedDot;

    public String closeButtonImg;
}
