package com.garlezo.app

/**
 * Enum pour représenter l'état du scanner
 */
enum class ScannerState {
    /**
     * Code that switches on this enum must handle LOADING as well as OFF and ON.
     */
    OFF,      // Éteint
    ON,       // Allumé
    LOADING   // En cours de chargement
}
