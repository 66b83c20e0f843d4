/*
 * Helpers for an activity that acts as a BleManager callback and drives a settings dialog. The
 * dialog toggles between two reading modes, a continuous mode and a button mode, and the mode
 * decides whether the duration row or the consecutive loop reread rows are shown. The loop reread
 * switch carries a numeric value that must be 1..255; while it is checked and the value is
 * invalid, the field's tint pulses until the value is fixed or the switch is turned off. A loading
 * screen stays up until a fixed number of asynchronous BLE reads have each reported back. State is
 * shared through Ref boxes that the caller creates and passes into every helper, so lambdas and
 * helpers read and write the same values.
 */
package com.garlezo.app

import android.animation.ValueAnimator
import android.content.res.ColorStateList
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import kotlin.jvm.internal.Ref
import kotlin.text.toIntOrNull

/**
 * The helpers are extension functions on MainActivity that get every view and state box as
 * arguments, so they keep no dialog state in fields of their own.
 */
class MainActivity : AppCompatActivity(), BleManager.BleCallback {

    /**
     * Must be assigned before either read helper runs, because accessing a lateinit property
     * before that throws UninitializedPropertyAccessException.
     */
    private lateinit var bleManager: BleManager

    /**
     * The outer row shows only when readingMode is true, which is continuous mode, and the feature
     * is supported. The value row also needs the switch checked. For example, with continuous mode
     * on, support true and the switch unchecked, the outer row is visible and the value row is
     * gone.
     */
    private fun MainActivity.updateConsecutiveLoopRereadDisplay(
        readingMode: Ref.BooleanRef,
        isConsecutiveLoopRereadSupported: Ref.BooleanRef,
        layoutConsecutiveLoopReread: LinearLayout,
        switchConsecutiveLoopReread: Switch,
        layoutConsecutiveLoopRereadValue: LinearLayout
    ) {
        val showConsecutiveLoopReread = readingMode.element && isConsecutiveLoopRereadSupported.element
        layoutConsecutiveLoopReread.visibility = if (showConsecutiveLoopReread) {
            View.VISIBLE
        } else {
            View.GONE
        }

        // This includes the outer condition so the value row can never be visible while its parent
        // row is hidden.
        val showConsecutiveLoopRereadValue =
            showConsecutiveLoopReread && switchConsecutiveLoopReread.isChecked
        layoutConsecutiveLoopRereadValue.visibility = if (showConsecutiveLoopRereadValue) {
            View.VISIBLE
        } else {
            View.GONE
        }
    }

    /**
     * One-shot feedback that focuses the field and then runs a shake and a single tint pulse at
     * the same time.
     */
    private fun MainActivity.highlightInvalidConsecutiveLoopRereadInput(
        editTextConsecutiveLoopRereadValue: EditText,
        activity: MainActivity
    ) {
        editTextConsecutiveLoopRereadValue.requestFocus()
        // Places the cursor at the end of the existing text so the user can edit from there at
        // once.
        editTextConsecutiveLoopRereadValue.setSelection(editTextConsecutiveLoopRereadValue.text.length)

        // Falls back to the primary color when the field has no tint list of its own.
        val defaultTintColor = editTextConsecutiveLoopRereadValue.backgroundTintList
            ?.defaultColor
            ?: ContextCompat.getColor(activity, R.color.primary)
        val errorTintColor = ContextCompat.getColor(activity, R.color.error)

        // Cancelling the animation and zeroing the offset first keeps a repeated call from
        // starting its shake from a shifted position.
        editTextConsecutiveLoopRereadValue.animate().cancel()
        editTextConsecutiveLoopRereadValue.translationX = 0f
        // Each step starts from the end action of the previous one: 18, -18, 10, then 0 px. That
        // is 45+45+35+35 = 160 ms in all, and the field ends back at its resting offset.
        editTextConsecutiveLoopRereadValue.animate()
            .translationX(18f)
            .setDuration(45)
            .withEndAction {
                editTextConsecutiveLoopRereadValue.animate()
                    .translationX(-18f)
                    .setDuration(45)
                    .withEndAction {
                        editTextConsecutiveLoopRereadValue.animate()
                            .translationX(10f)
                            .setDuration(35)
                            .withEndAction {
                                editTextConsecutiveLoopRereadValue.animate()
                                    .translationX(0f)
                                    .setDuration(35)
                                    .start()
                            }
                            .start()
                    }
                    .start()
            }
            .start()

        // Goes default to error to default over 550 ms. The field is left with a single-color tint
        // list of the default color, not the list it had before.
        ValueAnimator.ofArgb(defaultTintColor, errorTintColor, defaultTintColor).apply {
            duration = 550
            addUpdateListener { animator ->
                val animatedColor = animator.animatedValue as Int
                editTextConsecutiveLoopRereadValue.backgroundTintList = ColorStateList.valueOf(animatedColor)
            }
            start()
        }
    }

    /**
     * "2" gives true. "0", "256", "" and "abc" give false because they are out of range or do not
     * parse. " 5" also gives false because toIntOrNull does not trim whitespace.
     */
    private fun MainActivity.isConsecutiveLoopRereadValueValid(
        editTextConsecutiveLoopRereadValue: EditText
    ): Boolean {
        val loopReadPrefix = editTextConsecutiveLoopRereadValue.text.toString()
        val loopReadPrefixLength = loopReadPrefix.toIntOrNull()
        return loopReadPrefixLength != null && loopReadPrefixLength in 1..255
    }

    /**
     * Nulling the box after cancelling lets the next start call build a fresh animator. The saved
     * tint list is restored as it was, including null.
     */
    private fun MainActivity.stopConsecutiveLoopRereadErrorState(
        consecutiveLoopRereadErrorAnimator: Ref.ObjectRef<android.animation.ValueAnimator?>,
        editTextConsecutiveLoopRereadValue: EditText,
        consecutiveLoopRereadDefaultTintList: ColorStateList?
    ) {
        consecutiveLoopRereadErrorAnimator.element?.cancel()
        consecutiveLoopRereadErrorAnimator.element = null
        editTextConsecutiveLoopRereadValue.backgroundTintList = consecutiveLoopRereadDefaultTintList
    }

    private fun MainActivity.startConsecutiveLoopRereadErrorState(
        consecutiveLoopRereadErrorAnimator: Ref.ObjectRef<android.animation.ValueAnimator?>,
        consecutiveLoopRereadDefaultTintColor: Int,
        consecutiveLoopRereadErrorTintColor: Int,
        editTextConsecutiveLoopRereadValue: EditText
    ) {
        // Calls made while a pulse is already running keep the existing animator, so repeated
        // triggers never stack several infinite animators on one field.
        if (consecutiveLoopRereadErrorAnimator.element?.isRunning == true) return

        val animator = ValueAnimator.ofArgb(
            consecutiveLoopRereadDefaultTintColor,
            consecutiveLoopRereadErrorTintColor,
            consecutiveLoopRereadDefaultTintColor
        ).apply {
            // One default-to-error-to-default cycle takes 700 ms and repeats without end until
            // stopConsecutiveLoopRereadErrorState cancels it through the shared box.
            duration = 700
            repeatCount = ValueAnimator.INFINITE
            addUpdateListener { animator ->
                val animatedColor = animator.animatedValue as Int
                editTextConsecutiveLoopRereadValue.backgroundTintList = ColorStateList.valueOf(animatedColor)
            }
            start()
        }

        // The box is the only handle to the running animator, so the stop helper depends on this
        // assignment.
        consecutiveLoopRereadErrorAnimator.element = animator
    }

    /**
     * An unchecked switch always clears the error, even when the text is invalid. Only a checked
     * switch with an invalid value starts the pulse.
     */
    private fun MainActivity.updateConsecutiveLoopRereadErrorState(
        switchConsecutiveLoopReread: Switch,
        editTextConsecutiveLoopRereadValue: EditText,
        consecutiveLoopRereadErrorAnimator: Ref.ObjectRef<android.animation.ValueAnimator?>,
        consecutiveLoopRereadDefaultTintColor: Int,
        consecutiveLoopRereadErrorTintColor: Int,
        consecutiveLoopRereadDefaultTintList: ColorStateList?
    ) {
        val hasInvalidConsecutiveLoopRereadValue =
            switchConsecutiveLoopReread.isChecked &&
                !isConsecutiveLoopRereadValueValid(editTextConsecutiveLoopRereadValue)

        if (hasInvalidConsecutiveLoopRereadValue) {
            startConsecutiveLoopRereadErrorState(
                consecutiveLoopRereadErrorAnimator,
                consecutiveLoopRereadDefaultTintColor,
                consecutiveLoopRereadErrorTintColor,
                editTextConsecutiveLoopRereadValue
            )
        } else {
            stopConsecutiveLoopRereadErrorState(
                consecutiveLoopRereadErrorAnimator,
                editTextConsecutiveLoopRereadValue,
                consecutiveLoopRereadDefaultTintList
            )
        }
    }

    /**
     * The chosen mode label becomes accent, 18sp and bold, and the other becomes hint, 14sp and
     * normal. The arrow points right for continuous mode and left for button mode. The loop reread
     * rows are refreshed from readingMode rather than from isContinuous, so callers must keep the
     * two in step.
     */
    private fun MainActivity.updateModeDisplay(
        layoutDuration: View,
        textViewDurationNote: TextView,
        dialogView: View,
        activity: MainActivity,
        readingMode: Ref.BooleanRef,
        isConsecutiveLoopRereadSupported: Ref.BooleanRef,
        layoutConsecutiveLoopReread: LinearLayout,
        switchConsecutiveLoopReread: Switch,
        layoutConsecutiveLoopRereadValue: LinearLayout,
        isContinuous: Boolean
    ) {
        layoutDuration.visibility = if (isContinuous) View.GONE else View.VISIBLE
        textViewDurationNote.visibility = if (isContinuous) View.GONE else View.VISIBLE

        // These views are looked up from dialogView on every call, so the layout must contain
        // these ids.
        val textViewModeBouton = dialogView.findViewById<TextView>(R.id.textViewModeBouton)
        val textViewModeContinue = dialogView.findViewById<TextView>(R.id.textViewModeContinue)
        val switchReadingModeArrow = dialogView.findViewById<ImageButton>(R.id.switchReadingMode)

        if (isContinuous) {
            textViewModeContinue.setTextColor(ContextCompat.getColor(activity, R.color.accent))
            textViewModeContinue.textSize = 18f
            textViewModeContinue.setTypeface(null, android.graphics.Typeface.BOLD)

            textViewModeBouton.setTextColor(ContextCompat.getColor(activity, R.color.text_hint))
            textViewModeBouton.textSize = 14f
            textViewModeBouton.setTypeface(null, android.graphics.Typeface.NORMAL)

            switchReadingModeArrow.setImageResource(R.drawable.ic_arrow_right)
        } else {
            textViewModeBouton.setTextColor(ContextCompat.getColor(activity, R.color.accent))
            textViewModeBouton.textSize = 18f
            textViewModeBouton.setTypeface(null, android.graphics.Typeface.BOLD)

            textViewModeContinue.setTextColor(ContextCompat.getColor(activity, R.color.text_hint))
            textViewModeContinue.textSize = 14f
            textViewModeContinue.setTypeface(null, android.graphics.Typeface.NORMAL)

            switchReadingModeArrow.setImageResource(R.drawable.ic_arrow_left)
        }

        updateConsecutiveLoopRereadDisplay(
            readingMode,
            isConsecutiveLoopRereadSupported,
            layoutConsecutiveLoopReread,
            switchConsecutiveLoopReread,
            layoutConsecutiveLoopRereadValue
        )
    }

    /**
     * The click animation is visual only. State changes come from flipping readingMode and
     * redrawing.
     */
    private fun MainActivity.onReadingModeClick(
        activity: MainActivity,
        readingMode: Ref.BooleanRef,
        layoutDuration: View,
        textViewDurationNote: TextView,
        dialogView: View,
        isConsecutiveLoopRereadSupported: Ref.BooleanRef,
        layoutConsecutiveLoopReread: LinearLayout,
        switchConsecutiveLoopReread: Switch,
        layoutConsecutiveLoopRereadValue: LinearLayout,
        view: View
    ) {
        // Animation clic
        val clickAnimation = AnimationUtils.loadAnimation(activity, R.anim.button_click)
        view.startAnimation(clickAnimation)

        // The flip has to happen before the redraw, because updateConsecutiveLoopRereadDisplay
        // reads the box rather than the passed flag.
        readingMode.element = !readingMode.element
        updateModeDisplay(
            layoutDuration,
            textViewDurationNote,
            dialogView,
            activity,
            readingMode,
            isConsecutiveLoopRereadSupported,
            layoutConsecutiveLoopReread,
            switchConsecutiveLoopReread,
            layoutConsecutiveLoopRereadValue,
            readingMode.element
        )
    }

    /**
     * While isApplyingConsecutiveLoopRereadState is true, for example while the caller sets the
     * switch from a stored value, the listener does nothing: the value is not reset and the rows
     * are not redrawn.
     */
    private fun MainActivity.onConsecutiveLoopRereadCheckedChange(
        isApplyingConsecutiveLoopRereadState: Ref.BooleanRef,
        editTextConsecutiveLoopRereadValue: EditText,
        readingMode: Ref.BooleanRef,
        isConsecutiveLoopRereadSupported: Ref.BooleanRef,
        layoutConsecutiveLoopReread: LinearLayout,
        switchConsecutiveLoopReread: Switch,
        layoutConsecutiveLoopRereadValue: LinearLayout,
        consecutiveLoopRereadErrorAnimator: Ref.ObjectRef<android.animation.ValueAnimator?>,
        consecutiveLoopRereadDefaultTintColor: Int,
        consecutiveLoopRereadErrorTintColor: Int,
        consecutiveLoopRereadDefaultTintList: ColorStateList?,
        button: CompoundButton,
        isChecked: Boolean
    ) {
        if (isApplyingConsecutiveLoopRereadState.element) return
        if (isChecked) {
            // Overwrites any typed value. Since 2 lies in 1..255, checking the switch always
            // clears the error state.
            editTextConsecutiveLoopRereadValue.setText("2")
        }
        updateConsecutiveLoopRereadDisplay(
            readingMode,
            isConsecutiveLoopRereadSupported,
            layoutConsecutiveLoopReread,
            switchConsecutiveLoopReread,
            layoutConsecutiveLoopRereadValue
        )
        // The error state runs after the rows are updated, so it sees the same switch state that
        // the display just used.
        updateConsecutiveLoopRereadErrorState(
            switchConsecutiveLoopReread,
            editTextConsecutiveLoopRereadValue,
            consecutiveLoopRereadErrorAnimator,
            consecutiveLoopRereadDefaultTintColor,
            consecutiveLoopRereadErrorTintColor,
            consecutiveLoopRereadDefaultTintList
        )
    }

    /**
     * Called once per finished read, whether it succeeded or not. With a total of 2, the first
     * call moves the count to 1 and changes nothing, and the second call moves it to 2 and swaps
     * the loading layout for content and buttons. Because the check is >=, any extra calls only
     * reapply the same visibility.
     */
    private fun MainActivity.checkLoadingCompletion(
        loadingOperationsCompleted: Ref.IntRef,
        totalLoadingOperations: Int,
        loadingLayout: LinearLayout,
        contentLayout: LinearLayout,
        buttonLayout: LinearLayout
    ) {
        loadingOperationsCompleted.element++
        if (loadingOperationsCompleted.element >= totalLoadingOperations) {
            loadingLayout.visibility = View.GONE
            contentLayout.visibility = View.VISIBLE
            buttonLayout.visibility = View.VISIBLE
        }
    }

    /**
     * A null result keeps the previous box value and switch state but still counts as a completed
     * operation, so a failed read does not leave the loading screen up.
     */
    private fun MainActivity.attemptBeepRead(
        activity: MainActivity,
        currentBeepEnabled: Ref.ObjectRef<Boolean>,
        switchBeepEnabled: Switch,
        loadingOperationsCompleted: Ref.IntRef,
        totalLoadingOperations: Int,
        loadingLayout: LinearLayout,
        contentLayout: LinearLayout,
        buttonLayout: LinearLayout,
        retryCount: Int = 0
    ) {
        // The result is handled inside runOnUiThread, so views are touched on the UI thread
        // whichever thread the callback comes on.
        activity.bleManager.readBeepEnabled { beepEnabled ->
            activity.runOnUiThread {
                if (beepEnabled != null) {
                    currentBeepEnabled.element = beepEnabled
                    switchBeepEnabled.isChecked = beepEnabled
                }
                checkLoadingCompletion(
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
     * Works like the beep read. A non-null duration is written to the box and shown as its decimal
     * string, and any result counts toward loading completion.
     */
    private fun MainActivity.attemptSleepDurationRead(
        activity: MainActivity,
        currentSleepDuration: Ref.ObjectRef<Int>,
        editTextSleepDuration: EditText,
        loadingOperationsCompleted: Ref.IntRef,
        totalLoadingOperations: Int,
        loadingLayout: LinearLayout,
        contentLayout: LinearLayout,
        buttonLayout: LinearLayout,
        retryCount: Int = 0
    ) {
        activity.bleManager.readSleepDuration { sleepDuration ->
            activity.runOnUiThread {
                // The setText happens only on success, so a failed read leaves whatever the field
                // already held.
                if (sleepDuration != null) {
                    currentSleepDuration.element = sleepDuration
                    editTextSleepDuration.setText(sleepDuration.toString())
                }
                checkLoadingCompletion(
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
     * The clicked view is ignored. The saved MAC and the name label are passed on to
     * showRenameDeviceDialog.
     */
    private fun MainActivity.onDeviceNameClick(
        activity: MainActivity,
        savedMac: String,
        textViewDeviceNameValue: TextView,
        view: View
    ) {
        activity.showRenameDeviceDialog(savedMac, textViewDeviceNameValue)
    }

}
