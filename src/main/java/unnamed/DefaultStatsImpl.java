package unnamed;

import com.google.android.gms.internal.stats.zze;

/**
 * The default zze that com.google.android.gms.internal.stats.zzh hands out.
 */
public final class DefaultStatsImpl implements zze {
  public DefaultStatsImpl(Object unused) {}
}
