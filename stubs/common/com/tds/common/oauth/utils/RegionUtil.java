package com.tds.common.oauth.utils;

import com.tds.common.oauth.RegionType;

/** Stand-in for the common library's region mapping: 0 is CN, anything else international. */
public class RegionUtil {
    public static RegionType getRegionType(int regionType) {
        return regionType == 0 ? RegionType.CN : RegionType.IO;
    }
}
