package com.google.android.gms.internal.stats;

import unnamed.DefaultStatsImpl;

@SuppressWarnings("all")
public final class zzh {
  public static final zze defaultInstance = new DefaultStatsImpl(null);

  /**
   * Volatile so every thread sees a replacement; starts out as defaultInstance.
   */
  public static volatile zze instance = defaultInstance;
  
  public static zze zza() {
    return instance;
  }
}
