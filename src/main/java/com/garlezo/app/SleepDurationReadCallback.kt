/*
 * Handles the result of one sleep-duration read for MainActivity. On the UI thread it stores a
 * non-null value in the shared reference and the EditText, or schedules another read through
 * attemptSleepDurationRead with a retry count one higher. After the third failed read it falls
 * back to 3600. Both final outcomes report to checkLoadingCompletion with the shared counter and
 * the three layouts.
 */
package com.garlezo.app

import android.widget.EditText
import android.widget.LinearLayout
import kotlin.jvm.internal.Ref

/**
 * Callback pour la lecture de la sleep duration
 */
class SleepDurationReadCallback(
    private val activity: MainActivity,
    private val retryCount: Int,
    private val currentSleepDuration: Ref.ObjectRef<Int?>,
    private val editTextSleepDuration: EditText,
    private val loadingOperationsCompleted: Ref.IntRef,
    private val totalLoadingOperations: Int,
    private val loadingLayout: LinearLayout,
    private val contentLayout: LinearLayout,
    private val buttonLayout: LinearLayout
) : (Int?) -> Unit {
    
    /**
     * The result is posted to the UI thread because the handler updates an EditText and may show a
     * Toast.
     */
    override fun invoke(sleepDuration: Int?) {
        activity.runOnUiThread {
            handleSleepDurationResult(sleepDuration)
        }
    }
    
    private fun handleSleepDurationResult(sleepDuration: Int?) {
        activity.debugLog("Sleep duration callback received: $sleepDuration (attempt ${retryCount + 1})")
        if (sleepDuration != null) {
            currentSleepDuration.element = sleepDuration
            editTextSleepDuration.setText(sleepDuration.toString())
            // Stocker la sleep duration réelle lue depuis le device
            // Afficher la valeur en secondes pour l'utilisateur
            activity.debugLog("Sleep duration loaded successfully: $sleepDuration seconds")
            activity.checkLoadingCompletion(
                loadingOperationsCompleted,
                totalLoadingOperations,
                loadingLayout,
                contentLayout,
                buttonLayout
            )
        } else {
            // Counts 0 and 1 retry; at 2 the third null ends the retries, which matches the
            // "attempt n/3" log text.
            if (retryCount < 2) {
                activity.debugLog("Sleep duration read failed, retrying in 500ms... (attempt ${retryCount + 1}/3)")
                // Retry after a short delay (500ms)
                android.os.Handler(android.os.Looper.getMainLooper()).postDelayed({
                    retrySleepDurationRead()
                }, 500)
            } else {
                // Default to 3600 if we can't read it after all retries
                currentSleepDuration.element = 3600
                editTextSleepDuration.setText("3600")
                activity.debugLog("Could not read sleep duration after 3 attempts, defaulting to 3600")
                android.widget.Toast.makeText(activity, activity.getString(R.string.sleep_duration_read_error), android.widget.Toast.LENGTH_SHORT).show()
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
    
    /**
     * Passes the same shared references and layouts along, so the next callback writes to the same
     * state.
     */
    private fun retrySleepDurationRead() {
        activity.attemptSleepDurationRead(
            activity,
            currentSleepDuration,
            editTextSleepDuration,
            loadingOperationsCompleted,
            totalLoadingOperations,
            loadingLayout,
            contentLayout,
            buttonLayout,
            retryCount + 1
        )
    }
}
