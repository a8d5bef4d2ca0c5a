package unnamed;

import java.io.Closeable;

/**
 * Supertype of com.google.android.gms.internal.stats.zzd: something that can be closed.
 */
public abstract class CloseableBase implements Closeable {
  @Override
  public abstract void close();
}
