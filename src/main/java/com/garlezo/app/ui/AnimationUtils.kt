package com.garlezo.app.ui

import android.animation.ValueAnimator
import android.content.res.ColorStateList
import android.widget.EditText

/**
 * Tint transitions of an input field's background, used by the settings dialog to mark an invalid
 * value and to clear the mark again.
 */
object AnimationUtils {

    private const val TINT_DURATION_MS = 250L

    /** Fades the field's tint from [fromColor] to the error colour [toColor]. */
    fun animateToErrorColor(editText: EditText, fromColor: Int, toColor: Int): ValueAnimator =
        animateTint(editText, fromColor, toColor, null)

    /**
     * Fades the field's tint from [fromColor] back to [toColor], then restores [defaultTintList]
     * (the field's own tint list, or none) once the fade has run to its end.
     */
    fun animateToDefaultColor(editText: EditText, fromColor: Int, toColor: Int, defaultTintList: ColorStateList?): ValueAnimator =
        animateTint(editText, fromColor, toColor) { editText.backgroundTintList = defaultTintList }

    private fun animateTint(editText: EditText, fromColor: Int, toColor: Int, onEnd: (() -> Unit)?): ValueAnimator =
        ValueAnimator.ofArgb(fromColor, toColor).apply {
            duration = TINT_DURATION_MS
            addUpdateListener { animator ->
                editText.backgroundTintList = ColorStateList.valueOf(animator.animatedValue as Int)
                if (animator.animatedFraction >= 1f) onEnd?.invoke()
            }
            start()
        }
}
