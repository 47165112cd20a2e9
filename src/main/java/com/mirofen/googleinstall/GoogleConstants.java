/*
 * Holds the SDK level, read once, and a mutable app-wide logging flag.
 */
package com.mirofen.googleinstall;

import android.os.Build;

public class GoogleConstants {
  public static final int SDK_INT = Build.VERSION.SDK_INT;
  public static boolean outLog = false;
}
