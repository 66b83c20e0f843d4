/*
 * Re-runs the error-state update for the consecutive loop reread delay field after every edit. It
 * hands that update the switch, the field, the shared animator reference, both tint colours and
 * the default tint list. The animator sits in a Ref, so each update reads whatever animator the
 * previous update left there.
 */
package com.garlezo.app

import android.animation.ValueAnimator
import android.content.res.ColorStateList
import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.Switch
import kotlin.jvm.internal.Ref

/**
 * TextWatcher qui déclenche la validation en temps réel du champ délai consécutif
 */
class ConsecutiveLoopRereadTextWatcher(
    private val switchConsecutiveLoopReread: Switch,
    private val editTextConsecutiveLoopRereadValue: EditText,
    private val consecutiveLoopRereadErrorAnimator: Ref.ObjectRef<ValueAnimator?>,
    private val consecutiveLoopRereadDefaultTintColor: Int,
    private val consecutiveLoopRereadErrorTintColor: Int,
    private val consecutiveLoopRereadDefaultTintList: ColorStateList
) : TextWatcher {
    /**
     * Only the finished text matters, so the before and during change hooks stay empty.
     */
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    /**
     * Android also calls this after setText from code, so filling the field programmatically runs
     * the same validation.
     */
    override fun afterTextChanged(s: Editable?) {
        updateConsecutiveLoopRereadErrorState(
            switchConsecutiveLoopReread,
            editTextConsecutiveLoopRereadValue,
            consecutiveLoopRereadErrorAnimator,
            consecutiveLoopRereadDefaultTintColor,
            consecutiveLoopRereadErrorTintColor,
            consecutiveLoopRereadDefaultTintList
        )
    }
}
