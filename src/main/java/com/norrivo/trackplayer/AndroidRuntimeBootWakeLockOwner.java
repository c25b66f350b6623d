/*
 * Keeps the CPU awake with one partial wake lock that is created on the first acquire call and
 * reused after that. Each acquire holds the lock for a caller-given timeout in milliseconds, and
 * release can drop it earlier.
 */
package com.norrivo.trackplayer;

import android.content.Context;
import android.os.PowerManager;

final class AndroidRuntimeBootWakeLockOwner implements RuntimeBootWakeLockOwner {
  private PowerManager.WakeLock wakeLock;
  
  public AndroidRuntimeBootWakeLockOwner() {}
  
  @Override
  public void acquire(Context context, long timeout) {
    PowerManager.WakeLock wakeLock = this.wakeLock;
    if (wakeLock == null) {
      // Partial wake lock, created lazily once and reused without reference counting
      wakeLock = ((PowerManager)context.getSystemService(Context.POWER_SERVICE))
          .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "trackplayer:ReactRuntimeBoot");
      // Without reference counting, one release call drops the lock no matter how many times
      // acquire ran.
      wakeLock.setReferenceCounted(false);
      this.wakeLock = wakeLock;
    } 
    // The timed acquire makes the lock release itself once the timeout ends, even if release is
    // never called.
    wakeLock.acquire(timeout);
  }
  
  @Override
  public void release() {
    PowerManager.WakeLock wakeLock = this.wakeLock;
    // The null and isHeld checks make release do nothing before the first acquire or after the
    // timeout has expired.
    if (wakeLock != null && wakeLock.isHeld())
      wakeLock.release();
  }
}
