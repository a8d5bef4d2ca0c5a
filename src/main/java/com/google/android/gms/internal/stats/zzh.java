package com.google.android.gms.internal.stats;

import unnamed.DefaultStatsImpl;

@SuppressWarnings("all")
public final class zzh {
  public static final zze a = new DefaultStatsImpl(null);

  /**
   * Volatile so every thread sees a replacement; starts out as the default a.
   */
  public static volatile zze b = a;
  
  public static zze zza() {
    return b;
  }
}
