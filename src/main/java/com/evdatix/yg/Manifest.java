/*
 * Exposes one custom permission name as a compile-time string constant.
 */
package com.evdatix.yg;

public final class Manifest {
  /**
   * Referenced in code as Manifest.permission.TT_PANGOLIN.
   */
  public static final class permission {
    public static final String TT_PANGOLIN = "com.evdatix.yg.openadsdk.permission.TT_PANGOLIN";
  }
}
