/*
 * Serializable browse-tree category: a titled folder of browsable media items.
 */
package com.norrivo.trackplayer.models

import kotlinx.serialization.Serializable

@Serializable
data class BrowseCategory(
  val mediaId: String,
  val title: String,
  val items: List<BrowseMediaItem>,
)
