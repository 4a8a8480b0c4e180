package com.obrinor.mrtviewer;

public final class BuildConfig {
  public final static boolean DEBUG = true;
}
