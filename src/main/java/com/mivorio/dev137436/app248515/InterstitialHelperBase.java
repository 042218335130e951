/*
 * Shared logic for interstitial ads that runs a caller's action at a point chosen by the
 * subclass's DisplayTiming: before showing, after showing, on close, or on close or failure. show
 * stores the action, and runPendingAction runs a stored action once and then clears it. Each
 * trigger point also calls AdEvents.onInterstitialEvent. Subclasses supply loading and showing and
 * call onClosed or onClosedOrFailed from their ad callbacks. Static state tracks audio: a receiver
 * on the STATE_CHANGED broadcast records the current AudioItem when a Paused state arrives while
 * awaitingItem is set.
 */
package com.mivorio.dev137436.app248515;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {
    public static class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent != null ? intent.getAction() : null;
            if (action != null && action.equals("com.mivorio.dev137436.app248515.broadcast.STATE_CHANGED")) {
                final String stateName = intent.getStringExtra("com.mivorio.dev137436.app248515.extra.STATE");
                // Throws if the STATE extra is missing or names no State constant.
                AudioService.State state = AudioService.State.valueOf(stateName);
                // Only Paused is handled. It captures the broadcast's item once, and clearing
                // awaitingItem makes later Paused broadcasts leave currentItem alone.
                switch (state) {
                    case Paused:
                        if (awaitingItem) {
                            currentItem = intent.getParcelableExtra("com.mivorio.dev137436.app248515.extra.CURRENT_ITEM");
                            awaitingItem = false;
                        }
                        break;
                }
            }
        }
    }

    static Context appContext;
    static AudioItem currentItem;

    static boolean awaitingItem;

    static boolean audioPaused;
    private static AudioServiceReceiver audioReceiver;
    boolean adsEnabled = true;

    private Runnable pendingAction;

    static void registerAudioReceiver(Context context) {
        // Guarded so the receiver is registered only once; a second call before
        // unregisterAudioReceiver does nothing.
        if (audioReceiver == null) {
            // Initialize audio service receiver
            IntentFilter receiverFilter = new IntentFilter("com.mivorio.dev137436.app248515.broadcast.STATE_CHANGED");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            context.registerReceiver(audioReceiver, receiverFilter);
        }
    }

    static void unregisterAudioReceiver(Context context) {
        if (audioReceiver != null) {
            try {
                context.unregisterReceiver(audioReceiver);
            } catch (IllegalArgumentException e) {
                new StringBuilder("IllegalArgumentException calling unRegisterReceiver: ").append(e.getMessage());
                e.printStackTrace();
            }
            // Cleared even when unregistering threw, so a later registerAudioReceiver registers a
            // fresh receiver.
            audioReceiver = null;
        }
    }

    /**
     * Clearing after the run keeps a second trigger, such as onClosed after a failed show, from
     * running the same action again.
     */
    private void runPendingAction() {
        if (pendingAction != null) {
            pendingAction.run();
            pendingAction = null;
        }
    }

    protected abstract DisplayTiming getTiming();

    public final boolean show(Activity activity, Runnable action) {
        pendingAction = action;
        if (getTiming() == DisplayTiming.RUN_BEFORE_SHOWING) {
            runPendingAction();
            AdEvents.onInterstitialEvent();
        }
        final boolean success = tryShow(activity);
        // A failed show runs the action at once whatever the timing. With RUN_BEFORE_SHOWING it
        // was already run and cleared above, so it does not run twice.
        if (!success || getTiming() == DisplayTiming.RUN_AFTER_SHOWING) {
            runPendingAction();
            AdEvents.onInterstitialEvent();
        }
        return success;
    }

    protected abstract boolean isReadyToShow(Activity activity);

    protected abstract boolean isLoaded();

    protected abstract void load();

    protected abstract boolean tryShow(Activity activity);

    protected void onShown() {

    }

    protected final void onClosed() {
        // With RUN_ON_CLOSED_OR_FAILED, whichever of onClosed or onClosedOrFailed comes first runs
        // the action, and the other finds it cleared.
        if (getTiming() == DisplayTiming.RUN_ON_CLOSED || getTiming() == DisplayTiming.RUN_ON_CLOSED_OR_FAILED)
            runPendingAction();
        AdEvents.onInterstitialEvent();
    }

    protected final void onClosedOrFailed() {
        if (getTiming() == DisplayTiming.RUN_ON_CLOSED_OR_FAILED)
            runPendingAction();
        AdEvents.onInterstitialEvent();
    }
}
