/*
 * Holds only compile-time constants: one boolean, four strings and an int, with no behavior.
 */
package org.caltetec;

public final class a {
  public static final boolean a = false;
  public static final String b = "org.caltetec";
  public static final String c = "release";
  public static final String d = "";
  public static final int e = 17;
  public static final String f = "1.0.1";
}
