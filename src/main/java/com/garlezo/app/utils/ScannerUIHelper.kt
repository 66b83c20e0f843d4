package com.garlezo.app.utils

import android.animation.ObjectAnimator
import android.widget.ImageButton

object ScannerUIHelper {

    /**
     * Atualiza o ícone e estado visual do botão scanner
     */
    fun updateScannerButtonState(
        button: ImageButton,
        isScannerEnabled: Boolean,
        iconResIdOn: Int,
        iconResIdOff: Int
    ) {
        val iconResId = if (isScannerEnabled) {
            iconResIdOn
        } else {
            iconResIdOff
        }

        button.setImageResource(iconResId)
    }

    /**
     * Anima o botão scanner com efeito de compressão e soltura
     */
    fun animateButtonPress(button: ImageButton) {
        // Escala para baixo (pressionado)
        val scaleDown = ObjectAnimator.ofFloat(button, "scaleX", 1f, 0.85f).apply {
            duration = 100
            interpolator = androidx.interpolator.view.animation.FastOutSlowInInterpolator()
        }

        val scaleDownY = ObjectAnimator.ofFloat(button, "scaleY", 1f, 0.85f).apply {
            duration = 100
            interpolator = androidx.interpolator.view.animation.FastOutSlowInInterpolator()
        }

        // Escala para cima (solto)
        val scaleUp = ObjectAnimator.ofFloat(button, "scaleX", 0.85f, 1f).apply {
            duration = 100
            interpolator = androidx.interpolator.view.animation.FastOutSlowInInterpolator()
        }

        val scaleUpY = ObjectAnimator.ofFloat(button, "scaleY", 0.85f, 1f).apply {
            duration = 100
            interpolator = androidx.interpolator.view.animation.FastOutSlowInInterpolator()
        }

        // Both axes shrink together. Each phase lasts 100 ms, so a full press takes about 200 ms.
        scaleDown.start()
        scaleDownY.start()

        // Após o scaleDown, executa o scaleUp
        button.postDelayed({
            // Posted 100 ms later to match the shrink duration, so growth starts where shrinking
            // ended, at 0.85.
            scaleUp.start()
            scaleUpY.start()
        }, 100)
    }

    /**
     * Combina mudança de estado com animação
     */
    fun toggleScannerWithAnimation(
        button: ImageButton,
        currentState: Boolean,
        iconResIdOn: Int,
        iconResIdOff: Int,
        onStateChanged: (Boolean) -> Unit
    ): Boolean {
        // Anima o botão
        animateButtonPress(button)

        // Atualiza o estado
        val newState = !currentState
        // The icon changes at once while the animation plays, and before onStateChanged runs.
        // Nothing here keeps the state, so the caller must store the returned value.
        updateScannerButtonState(button, newState, iconResIdOn, iconResIdOff)

        // Chama o callback
        onStateChanged(newState)
        return newState
    }
}
