/*
 * Counts one finished write of the read mode on the UI thread. This handler writes no log line. A
 * failure shows its toast only when the shared error flag is still clear. Every result then goes
 * to the activity's completion check.
 */
package com.garlezo.app

import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import kotlin.jvm.internal.Ref

/**
 * Callback pour l'application du mode de lecture
 */
class ReadModeApplyCallback(
    private val activity: MainActivity,
    private val operationsCompleted: Ref.IntRef,
    private val hasError: Ref.BooleanRef,
    private val operationsToComplete: Ref.IntRef,
    private val dialog: AlertDialog
) : (Boolean) -> Unit {
    override fun invoke(success: Boolean) {
        activity.runOnUiThread {
            // Counted before the check so that the check sees this write as finished.
            operationsCompleted.element++
            if (!success && !hasError.element) {
                hasError.element = true
                Toast.makeText(activity, activity.getString(R.string.read_mode_apply_error), Toast.LENGTH_SHORT).show()
            }
            activity.showSettingsDialogCheckCompletion(operationsCompleted, operationsToComplete, hasError, activity, dialog)
        }
    }
}
