/*
 * Matches activation keys: GTA, then four dash-led groups of six uppercase letters or digits.
 */
package com.sollerix.data

val activationKeyPattern = Regex("GTA(?:-[A-Z0-9]{6}){4}")
