package com.norrivo.trackplayer.models

import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import kotlinx.serialization.Serializable

/**
 * A browse tree of categories and their (possibly nested) media items.
 * No player logic lives here, just data + lookup.
 */
@Serializable
data class BrowseTree(val categories: List<BrowseCategory> = emptyList()) {
    /**
     * Only top-level categories are searched; with duplicate ids the first in list order wins.
     */
    fun findCategory(mediaId: String): BrowseCategory? = categories.firstOrNull { it.mediaId == mediaId }

    /**
     * Every category is searched, and the first hit in category order is returned; each category
     * yields at most one item.
     */
    fun findItem(mediaId: String): BrowseMediaItem? = categories
        .flatMap { findItemRecursive(it.items, mediaId) }
        .firstOrNull()

    /**
     * Playable items that are "siblings" of [mediaId], paired with its index
     * among them: only `isPlayable` items qualify (browsable sub-albums don't
     * count).
     */
    fun findPlayableSiblings(mediaId: String): Pair<List<BrowseMediaItem>, Int>? {
        for (category in categories) {
            // The first category holding the id decides, even if a later one holds it too.
            findPlayableSiblingsInList(category.items, mediaId)?.let { return it }
        }
        return null
    }

    /**
     * Returns the `(parentMediaId, newChildCount)` pairs whose children actually
     * differ between `this` and [incoming], including the implicit
     * root-category parent keyed by [rootMediaId].
     */
    fun changedParentCounts(incoming: BrowseTree, rootMediaId: String): List<Pair<String, Int>> {
        val changed = mutableListOf<Pair<String, Int>>()
        // The root is compared by id and title in order only; item changes inside a category
        // surface as that category's own parent entry below.
        val oldRootIds = categories.map { it.mediaId to it.title }
        val newRootIds = incoming.categories.map { it.mediaId to it.title }
        if (oldRootIds != newRootIds) {
            changed += rootMediaId to incoming.categories.size
        }

        val oldChildren = parentChildren()
        val newChildren = incoming.parentChildren()
        // Linked set keeps output order stable: old-tree parents first, then parents that exist
        // only in the incoming tree.
        val allParents = LinkedHashSet<String>().apply {
            addAll(oldChildren.keys)
            addAll(newChildren.keys)
        }
        for (parentId in allParents) {
            if (oldChildren[parentId] != newChildren[parentId]) {
                // A parent missing from the incoming tree reports a count of 0.
                changed += parentId to (newChildren[parentId]?.size ?: 0)
            }
        }
        return changed
    }

    // Indexes every parent mediaId in the tree against descriptors of its
    // direct children. A parent whose children are unchanged produces an
    // identical list here, so `changedParentCounts` naturally skips it.
    private fun parentChildren(): Map<String, List<BrowseMediaItem>> {
        val parents = mutableMapOf<String, List<BrowseMediaItem>>()
        for (category in categories) {
            // Nested items share this map, so a nested id equal to a category id overwrites the
            // category's entry.
            parents[category.mediaId] = category.items.map(::descriptor)
            collectNestedParents(category.items, parents)
        }
        return parents
    }

    private fun collectNestedParents(
        items: List<BrowseMediaItem>,
        parents: MutableMap<String, List<BrowseMediaItem>>,
    ) {
        for (item in items) {
            val children = item.children
            // Playable items are never parents, so changes under a playable item's children go
            // unreported.
            if (children == null || item.isPlayable) continue
            parents[item.mediaId] = children.map(::descriptor)
            collectNestedParents(children, parents)
        }
    }

    // Folds a node to a descriptor for comparison only: a nested browsable album
    // unfolds to nothing (its children show up as a parent entry of its own),
    // so two trees differing only in deeper unfolding don't differ at this level.
    private fun descriptor(item: BrowseMediaItem) = item.copy(
        children = if (item.isBrowsable) emptyList() else null,
    )

    companion object {
        fun fromReadableArray(categories: ReadableArray): BrowseTree {
            val parsed = buildList {
                for (index in 0 until categories.size()) {
                    // Categories lacking mediaId, title or items are dropped without error.
                    val category = categories.getMap(index) ?: continue
                    val mediaId = category.getString("mediaId") ?: continue
                    val title = category.getString("title") ?: continue
                    val items = category.getArray("items") ?: continue
                    add(BrowseCategory(mediaId = mediaId, title = title, items = parseItems(items)))
                }
            }
            return BrowseTree(parsed)
        }

        private fun parseItems(items: ReadableArray): List<BrowseMediaItem> = buildList {
            for (index in 0 until items.size()) {
                val item = items.getMap(index) ?: continue
                // Items without a mediaId are dropped, along with anything nested under them.
                val mediaId = item.getString("mediaId") ?: continue
                // A "children" key holding null parses the same as an absent key.
                val children =
                    if (item.hasKey("children")) item.getArray("children")?.let(::parseItems) else null
                add(
                    BrowseMediaItem(
                        mediaId = mediaId,
                        url = if (item.hasKey("url")) item.getString("url") else null,
                        title = if (item.hasKey("title")) item.getString("title") else null,
                        artist = if (item.hasKey("artist")) item.getString("artist") else null,
                        albumTitle = if (item.hasKey("albumTitle")) item.getString("albumTitle") else null,
                        artworkUrl = if (item.hasKey("artworkUrl")) item.getString("artworkUrl") else null,
                        duration = if (item.hasKey("duration")) item.getDouble("duration") else null,
                        isLive = if (item.hasKey("isLive")) item.getBoolean("isLive") else null,
                        extras = MediaItemExtras.parseJson(item),
                        children = children,
                    )
                )
            }
        }

        private fun findItemRecursive(items: List<BrowseMediaItem>, mediaId: String): List<BrowseMediaItem> {
            for (item in items) {
                // A parent is matched before its descendants, so a shallower node wins over a
                // deeper one with the same id.
                if (item.mediaId == mediaId) return listOf(item)
                item.children?.let { children ->
                    findItemRecursive(children, mediaId).takeIf { it.isNotEmpty() }?.let { return it }
                }
            }
            return emptyList()
        }

        private fun findPlayableSiblingsInList(
            items: List<BrowseMediaItem>,
            mediaId: String,
        ): Pair<List<BrowseMediaItem>, Int>? {
            // The index counts only playable items: for [A playable, B browsable, C playable] and
            // id C, the result is ([A, C], 1).
            val playable = items.filter { it.isPlayable }
            val index = playable.indexOfFirst { it.mediaId == mediaId }
            // A match at this level wins before any nested list is searched.
            if (index >= 0) return playable to index
            for (item in items) {
                val children = item.children ?: continue
                findPlayableSiblingsInList(children, mediaId)?.let { return it }
            }
            return null
        }
    }
}
