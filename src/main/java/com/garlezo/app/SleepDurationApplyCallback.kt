/*
 * Records the outcome of writing the sleep duration by logging it and counting it in the shared
 * completion counter on the UI thread. It shows a toast only if no earlier write sharing the error
 * flag has failed. The completion check then receives the counter, the target count, the flag and
 * the dialog.
 */
package com.garlezo.app

import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import kotlin.jvm.internal.Ref

/**
 * Callback pour l'application de la durée de sommeil
 */
class SleepDurationApplyCallback(
    private val activity: MainActivity,
    private val operationsCompleted: Ref.IntRef,
    private val hasError: Ref.BooleanRef,
    private val operationsToComplete: Ref.IntRef,
    private val dialog: AlertDialog
) : (Boolean) -> Unit {
    override fun invoke(success: Boolean) {
        activity.runOnUiThread {
            activity.debugLog("Sleep duration write result: $success")
            operationsCompleted.element++
            if (!success && !hasError.element) {
                // Raising the flag here silences the toasts of later failing writes in the same
                // dialog.
                hasError.element = true
                Toast.makeText(activity, activity.getString(R.string.sleep_duration_apply_error), Toast.LENGTH_SHORT).show()
            }
            activity.showSettingsDialogCheckCompletion(operationsCompleted, operationsToComplete, hasError, activity, dialog)
        }
    }
}
