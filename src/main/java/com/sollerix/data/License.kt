/*
 * An activation key with the number of activations used and the most it allows.
 */
package com.sollerix.data

data class License(val key: String, val used: Int, val maximum: Int) {
    // Keeps the key out of the string form.
    override fun toString(): String = "License"
}
