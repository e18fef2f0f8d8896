/*
 * Invoking an instance returns the given boolean without ever suspending.
 */
package com.sollerix.ui

// Predicate that passes a boolean state through unchanged.
internal class SelectForAutoLambda {
    suspend operator fun invoke(newState: Boolean) = newState
}
