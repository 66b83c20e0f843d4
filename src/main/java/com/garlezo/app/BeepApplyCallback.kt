/*
 * Counts one finished write of the beep setting from the settings dialog and reports a failure.
 * After every result, success or not, the activity's completion check gets the shared counter, the
 * target count, the error flag and the dialog.
 */
package com.garlezo.app

import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import kotlin.jvm.internal.Ref

/**
 * Callback pour l'application du beep
 */
class BeepApplyCallback(
    private val activity: MainActivity,
    private val operationsCompleted: Ref.IntRef,
    private val hasError: Ref.BooleanRef,
    private val operationsToComplete: Ref.IntRef,
    private val dialog: AlertDialog
) : (Boolean) -> Unit {
    override fun invoke(success: Boolean) {
        activity.runOnUiThread {
            operationsCompleted.element++
            if (!success && !hasError.element) {
                // The flag is set before the toast, so only the first failure among callbacks
                // sharing this flag shows a message.
                hasError.element = true
                Toast.makeText(activity, activity.getString(R.string.beep_apply_error), Toast.LENGTH_SHORT).show()
            }
            activity.showSettingsDialogCheckCompletion(operationsCompleted, operationsToComplete, hasError, activity, dialog)
        }
    }
}
