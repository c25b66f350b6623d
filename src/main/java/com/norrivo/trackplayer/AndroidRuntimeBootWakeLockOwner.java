package com.norrivo.trackplayer;

import android.content.Context;
import android.os.PowerManager;
import kotlin.jvm.internal.Intrinsics;

final class AndroidRuntimeBootWakeLockOwner implements RuntimeBootWakeLockOwner {
  private PowerManager.WakeLock wakeLock;
  
  public AndroidRuntimeBootWakeLockOwner() {}
  
  @Override
  public void acquire(Context context, long timeout) {
    Intrinsics.checkNotNullParameter(context, "context");
    PowerManager.WakeLock wakeLock = this.wakeLock;
    if (wakeLock == null) {
      // Partial wake lock, created lazily once and reused without reference counting
      Object systemService = context.getSystemService("power");
      Intrinsics.checkNotNull(systemService);
      wakeLock = ((PowerManager)systemService).newWakeLock(1, "trackplayer:ReactRuntimeBoot");
      wakeLock.setReferenceCounted(false);
      this.wakeLock = wakeLock;
    } 
    // Without reference counting, repeated acquires just restart the timeout, and one release
    // frees the lock.
    wakeLock.acquire(timeout);
  }
  
  @Override
  public void release() {
    PowerManager.WakeLock wakeLock = this.wakeLock;
    // Does nothing if the lock was never acquired or its timeout already expired. The lock object
    // stays for reuse.
    if (wakeLock != null && wakeLock.isHeld()) {
      PowerManager.WakeLock wakeLock1 = this.wakeLock;
      if (wakeLock1 != null)
        wakeLock1.release(); 
    } 
  }
}
