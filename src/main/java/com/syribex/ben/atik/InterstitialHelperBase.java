/*
 * Abstract base for interstitial helpers: show() stores a caller's action and runs it at the point
 * the subclass's getState() timing selects, which can be before showing, after showing, on failure
 * or on dismissal. Each such path also notifies InterstitialController that the interstitial
 * finished. Subclasses report readiness and perform the actual display, and they must call
 * onAdFailed or onAdDismissed from their ad callbacks. The static fields are shared by all
 * helpers. registerReceiver must be called before audio state broadcasts are seen, and
 * unregisterReceiver undoes it.
 */
package com.syribex.ben.atik;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase
{
  static Context appContext = null;
  static AudioItem currentItem = null;
  static boolean stateUpdatePending = false;
  private static AudioServiceReceiver receiver = null;
  static boolean audioPaused = false;
  /**
   * Holds the action for the current show() call; runPendingAction clears it, so it runs at most
   * once.
   */
  private Runnable pendingAction = null;
  
  // The pending action runs before or after showing, depending on the helper's timing.
  public final boolean show(Activity activity, Runnable action)
  {
    this.pendingAction = action;
    int state = getState();
    if (state == ActionTiming.BEFORE_SHOW) {
      runPendingAction();
      InterstitialController.onInterstitialFinished();
    }
    boolean shown = tryShow(activity);
    // Re-read after tryShow, so the timing in effect after the attempt decides whether the action
    // runs now.
    state = getState();
    // A failed show runs the action here under any timing. For example, with ON_FAILED and tryShow
    // returning false, it runs now, and a later onAdFailed finds nothing pending.
    if ((!shown) || (state == ActionTiming.AFTER_SHOW)) {
      runPendingAction();
      InterstitialController.onInterstitialFinished();
    }
    return shown;
  }
  
  private void runPendingAction() {
    if (pendingAction != null) {
      pendingAction.run();
      pendingAction = null;
    }
  }
  
  boolean active = true;
  
  protected abstract int getState();
  
  protected abstract boolean canShow(Activity activity);
  
  protected abstract boolean isReady();
  
  protected abstract boolean tryShow(Activity activity);
  
  protected void onShown(Activity activity) {}
  
  protected final void onAdFailed()
  {
    // Both failure timings run the action here; the controller is told the interstitial finished
    // whatever the timing.
    if ((getState() == ActionTiming.ON_FAILED) || (getState() == ActionTiming.ON_FAILED_OR_DISMISSED)) {
      runPendingAction();
    }
    InterstitialController.onInterstitialFinished();
  }
  
  protected final void onAdDismissed() {
    // With ON_FAILED timing, a dismissal leaves the action stored until the next show() replaces
    // it.
    if (getState() == ActionTiming.ON_FAILED_OR_DISMISSED) {
      runPendingAction();
    }
    InterstitialController.onInterstitialFinished();
  }
  
  static void registerReceiver(Context context) {
    // Only one receiver is registered for all helpers, so repeated calls do nothing.
    if (receiver == null) {
      IntentFilter broadcastIntentFilter = new IntentFilter("com.syribex.ben.atik.broadcast.STATE_CHANGED");
      broadcastIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      receiver = new AudioServiceReceiver();
      context.registerReceiver(receiver, broadcastIntentFilter);
    }
  }
  
  static void unregisterReceiver(Context context) {
    if (receiver != null) {
      // Unregistering through a context that never registered the receiver throws
      // IllegalArgumentException; it is logged, and the reference is still cleared so a later
      // registration can happen.
      try {
        context.unregisterReceiver(receiver);
      } catch (IllegalArgumentException e) {
        e.printStackTrace();
      }
      receiver = null;
    }
  }
  
  public static class AudioServiceReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      if ((intent != null) && ("com.syribex.ben.atik.broadcast.STATE_CHANGED".equals(intent.getAction()))) {
        String state = intent.getStringExtra("com.syribex.ben.atik.extra.STATE");
        // The extra must hold the exact name of an AudioService.State constant; only Paused is
        // acted on.
        switch (AudioService.State.valueOf(state)) {
        case Paused: 
          // The current item is captured only when an update was requested, and the flag is
          // cleared so a later pause does not overwrite it.
          if (stateUpdatePending) {
            InterstitialHelperBase.currentItem = intent.getParcelableExtra("com.syribex.ben.atik.extra.CURRENT_ITEM");
            stateUpdatePending = false;
          }
          break;
        }
      }
    }
  }
}
