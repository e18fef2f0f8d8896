package com.sollerix.data

/** The key and id of a restore being attempted. */
internal data class RestoreAttempt(val key: String, val id: String) {
    // Keeps the key and id out of the string form.
    override fun toString(): String = "RestoreAttempt"
}
