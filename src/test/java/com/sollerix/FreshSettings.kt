package com.sollerix

/**
 * Gives the next test settings stores over its own files, unread and unmigrated: the
 * preferencesDataStore delegates keep one store per class loader, which Robolectric shares between tests.
 */
fun freshSettingsStores() {
    val file = Class.forName("com.sollerix.data.SettingsManagerKtKt")
    for (name in listOf("dataStore\$delegate", "legacySettings\$delegate")) {
        val delegate = file.getDeclaredField(name).apply { isAccessible = true }.get(null)
        delegate.javaClass.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(delegate, null)
    }
}
