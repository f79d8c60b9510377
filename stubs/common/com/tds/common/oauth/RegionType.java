package com.tds.common.oauth;

/** Stand-in for the common library's regions. */
public enum RegionType {
    CN, IO
}
