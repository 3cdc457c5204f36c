package com.nornevio.sdk;

/** Resource namespace for the AppOps Android SDK. */
public final class R {
  private R() {}
}
