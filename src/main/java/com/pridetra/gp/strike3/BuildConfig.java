package com.pridetra.gp.strike3;

public final class BuildConfig {
  public final static boolean DEBUG = false;
}
