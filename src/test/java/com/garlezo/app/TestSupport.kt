package com.garlezo.app

/**
 * The app's managers are process-wide singletons; Robolectric gives every test a new application,
 * so each test starts them afresh (and a "restart" of the app is a fresh start too).
 */
fun restartApp() {
    listOf(
        ListManager::class.java to "INSTANCE",
        PreferenceManager::class.java to "instance",
        BleManager::class.java to "instance"
    ).forEach { (type, field) ->
        type.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
    }
}
