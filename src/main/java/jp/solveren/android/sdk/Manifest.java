/*
 * Holds the C2D_MESSAGE permission name as a compile-time string constant.
 */
package jp.solveren.android.sdk;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "jp.co.zenvanex.princessconnectredive.permission.C2D_MESSAGE";
  }
}
