/*
 * Lists the three source modes; no behaviour is attached to them here.
 */
package com.sollerix.model

enum class SourceMode { LOCAL, REMOTE, IMPORT }
