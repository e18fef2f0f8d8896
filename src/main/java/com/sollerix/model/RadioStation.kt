/*
 * One playable station, with a display name, an audio location and an optional icon image.
 */
package com.sollerix.model

import android.net.Uri

data class RadioStation(
    val name: String,
    val audioUri: Uri,
    val iconUri: Uri?
)
