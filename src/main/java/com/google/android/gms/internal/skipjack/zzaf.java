package com.google.android.gms.internal.skipjack;

/**
 * Priority values.
 */
enum zzaf {
  LOW(3),
  MED(2),
  HIGH(1);

  /**
   * Lower numbers mean higher priority: HIGH is 1, LOW is 3.
   */
  final int zzc;

  zzaf(int level) {
    this.zzc = level;
  }
}
