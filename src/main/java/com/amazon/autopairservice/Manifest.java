/*
 * Declares the auto-pair-complete permission name as a string constant.
 */
package com.amazon.autopairservice;

public final class Manifest {
  public static final class permission {
      public static final String AUTO_PAIR_COMPLETE = "com.amazon.device.permission.AUTO_PAIR_COMPLETE";

  }

}
