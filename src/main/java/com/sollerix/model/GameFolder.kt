/*
 * Groups radio stations under a named game, with optional icon and banner images.
 */
package com.sollerix.model

import android.net.Uri

data class GameFolder(
    val name: String,
    val stations: List<RadioStation>,
    val iconUri: Uri? = null,
    val bannerUri: Uri? = null
)
