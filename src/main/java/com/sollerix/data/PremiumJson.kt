/*
 * Reads fields of the payment server's replies (and of the stored premium data). A missing or
 * mistyped field throws JSONException, which callers treat as malformed data.
 */
package com.sollerix.data

import org.json.JSONException
import org.json.JSONObject

/** The string field name; a number, null or absent field fails. */
internal fun text(json: JSONObject, name: String): String =
    json.get(name) as? String ?: throw JSONException("$name is not text")

/** The License for key with the activation counts this reply carries. */
internal fun license(json: JSONObject, key: String) =
    License(key, count(json, "activations_used"), count(json, "activations_max"))

private fun count(json: JSONObject, name: String): Int =
    json.get(name) as? Int ?: throw JSONException("$name is not a whole number")
