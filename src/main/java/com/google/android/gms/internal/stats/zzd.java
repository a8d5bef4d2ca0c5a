/*
 * A Closeable whose close() throws a NullPointerException and whose finalize() does nothing.
 */
package com.google.android.gms.internal.stats;

import java.io.Closeable;

@SuppressWarnings("all")
public final class zzd implements Closeable {
  @Override
  public final void close() {
    throw null;
  }

  @Override
  public final void finalize() {}
}
