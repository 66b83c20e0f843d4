/*
 * Handles the result of one read of the beep setting while the screen is loading, working on the
 * UI thread. A non-null value is stored in the shared reference and shown on the switch. A null
 * result asks the activity for another read after 500 ms, and after three attempts it falls back
 * to off. The success path and the fallback path both pass the shared loading counter and the
 * three layouts to the activity's completion check. A retry does not, so that check runs once per
 * chain of reads.
 */
package com.garlezo.app

import android.os.Handler
import android.os.Looper
import android.widget.LinearLayout
import android.widget.Switch
import kotlin.jvm.internal.Ref

/**
 * Callback pour la lecture du beep avec retry
 */
class AttemptBeepReadCallback(
    private val activity: MainActivity,
    private val retryCount: Int,
    private val currentBeepEnabled: Ref.ObjectRef<Boolean>,
    private val switchBeepEnabled: Switch,
    private val loadingOperationsCompleted: Ref.IntRef,
    private val totalLoadingOperations: Int,
    private val loadingLayout: LinearLayout,
    private val contentLayout: LinearLayout,
    private val buttonLayout: LinearLayout
) : (Boolean?) -> Unit {
    /**
     * All Ref and switch updates happen inside runOnUiThread, so the view is touched only from the
     * UI thread.
     */
    override fun invoke(beepEnabled: Boolean?) {
        activity.runOnUiThread {
            activity.debugLog("Beep enabled callback received: $beepEnabled (attempt ${retryCount + 1})")
            if (beepEnabled != null) {
                currentBeepEnabled.element = beepEnabled
                switchBeepEnabled.isChecked = beepEnabled
                activity.debugLog("Beep state loaded successfully: ${if (beepEnabled) "Activé" else "Désactivé"}")
                activity.checkLoadingCompletion(
                    loadingOperationsCompleted,
                    totalLoadingOperations,
                    loadingLayout,
                    contentLayout,
                    buttonLayout
                )
            } else {
                // The log counts attempts as retryCount + 1. Failures at 0 and 1 retry with 1 and
                // 2, and a failure at 2 is the third and last attempt.
                if (retryCount < 2) {
                    activity.debugLog("Beep read failed, retrying in 500ms... (attempt ${retryCount + 1}/3)")
                    // A main-looper Handler delays the next read by 500 ms, and that read gets its
                    // own callback carrying the increased count.
                    Handler(Looper.getMainLooper()).postDelayed({
                        activity.attemptBeepRead(
                            activity,
                            currentBeepEnabled,
                            switchBeepEnabled,
                            loadingOperationsCompleted,
                            totalLoadingOperations,
                            loadingLayout,
                            contentLayout,
                            buttonLayout,
                            retryCount + 1
                        )
                    }, 500)
                } else {
                    currentBeepEnabled.element = false
                    switchBeepEnabled.isChecked = false
                    activity.debugLog("Could not read beep state after 3 attempts, defaulting to OFF")
                    activity.checkLoadingCompletion(
                        loadingOperationsCompleted,
                        totalLoadingOperations,
                        loadingLayout,
                        contentLayout,
                        buttonLayout
                    )
                }
            }
        }
    }
}
