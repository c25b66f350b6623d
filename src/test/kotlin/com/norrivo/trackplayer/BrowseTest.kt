/*
 * Drives the browse tree end to end. JS sets a tree through the module, then a MediaBrowser bound
 * to the playback service reads it, plays from it and is told of changes. A second test checks
 * BrowseTree's parsing, sibling and changed-parent rules without a player. A third checks that the
 * tree stored in preferences survives a cleared repository.
 */
package com.norrivo.trackplayer

import androidx.media3.common.MediaItem
import androidx.media3.session.LibraryResult
import androidx.media3.session.MediaBrowser
import androidx.media3.session.MediaLibraryService.LibraryParams
import androidx.media3.session.SessionToken
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.google.common.util.concurrent.ListenableFuture
import com.norrivo.trackplayer.models.BrowseTree
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BrowseTest {
    /**
     * The title is the id in upper case, so ids and titles differ.
     */
    private fun category(id: String, vararg items: JavaOnlyMap) =
        JavaOnlyMap.of("mediaId", id, "title", id.uppercase(), "items", JavaOnlyArray.of(*items))

    /**
     * url may be null.
     */
    private fun item(id: String, url: String?) = JavaOnlyMap.of("mediaId", id, "url", url, "title", id)

    @Test
    fun browsersSeeAndPlayTheTreeJsSets() = Harness().use { h ->
        h.setup()
        val url = h.wav("a.wav", 2.0)
        val folder = JavaOnlyMap.of("mediaId", "folder", "children", JavaOnlyArray.of(item("deep", url)))
        h.module.setBrowseTree(JavaOnlyArray.of(category("cat", item("one", url), folder, item("two", url))))
        val info = h.module.getBrowseTreeInfo()
        assertFalse(info.getBoolean("isEmpty"))
        // A single update gives revision 1.
        assertEquals(1.0, info.getDouble("revision"), 0.0)

        val changed = mutableListOf<String>()
        // The listener gathers parent ids from onChildrenChanged, which
        // BrowseTreeRepository.update triggers through notifyChildrenChanged.
        val future = MediaBrowser.Builder(h.app, SessionToken(h.app, h.component)).setListener(object : MediaBrowser.Listener {
            override fun onChildrenChanged(browser: MediaBrowser, parentId: String, itemCount: Int, params: LibraryParams?) {
                changed += parentId
            }
        }).buildAsync()
        // h.until pumps until the connection is done, so get() returns at once.
        h.until { future.isDone }
        val browser = future.get()
        // Waits for a library result, then unwraps its value, which must not be null.
        fun <T> ListenableFuture<LibraryResult<T>>.value(): T = also { h.until { isDone } }.get().value!!
        fun children(id: String) = browser.getChildren(id, 0, 10, null).value().map { it.mediaId }
        // The root is ROOT_ID "/", and its children are the categories.
        assertEquals("/", browser.getLibraryRoot(null).value().mediaId)
        assertEquals(listOf("cat"), children("/"))
        assertEquals(listOf("one", "folder", "two"), children("cat"))
        assertEquals(listOf("deep"), children("folder"))

        // A bare item carrying only a mediaId has to be resolved against the tree.
        browser.setMediaItem(MediaItem.Builder().setMediaId("two").build())
        h.until { h.module.getActiveMediaItem()?.getString("mediaId") == "two" }
        val queue = h.module.getQueue()
        // The queue holds the playable siblings of "two", which are "one" and "two" without the
        // folder, so "two" sits at index 1.
        assertEquals(listOf("one", "two"), (0 until queue.size()).map { queue.getMap(it)!!.getString("mediaId") })
        assertEquals(1.0, h.module.getActiveMediaItemIndex())

        // media3 only sends children-changed notices to browsers that subscribed to that parent.
        browser.subscribe("cat", null).let { h.until { it.isDone } }
        h.module.setBrowseTree(JavaOnlyArray.of(category("cat", item("one", url))))
        // Shrinking "cat" to a single item has to reach the listener as a change to "cat".
        h.until { "cat" in changed }
        browser.release()
    }

    @Test
    fun treeRulesForParsingSiblingsAndChangedParents() {
        val tree = BrowseTree.fromReadableArray(
            JavaOnlyArray.of(
                JavaOnlyMap.of("mediaId", "untitled", "items", JavaOnlyArray()),
                category("a", item("x", "u"), JavaOnlyMap.of("title", "no id"), JavaOnlyMap.of("mediaId", "f", "children", JavaOnlyArray()), item("y", "u")),
            ),
        )
        // "untitled" has no title, so it is dropped, while the titled but empty "b" below is kept.
        assertEquals(listOf("a"), tree.categories.map { it.mediaId })
        // The entry without a mediaId is dropped, and folder "f" keeps its place among the items.
        assertEquals(listOf("x", "f", "y"), tree.categories[0].items.map { it.mediaId })
        val (siblings, index) = tree.findPlayableSiblings("y")!!
        // Playable siblings skip folder "f", so "y" has index 1 among x and y.
        assertEquals(listOf("x", "y") to 1, siblings.map { it.mediaId } to index)

        val renamed = BrowseTree.fromReadableArray(JavaOnlyArray.of(category("a", item("x", "u"), item("y", "u")), category("b")))
        // Against the new tree, root now has 2 categories, "a" has 2 items, "f" is gone with 0,
        // and the new "b" has 0.
        assertEquals(listOf("/" to 2, "a" to 2, "f" to 0, "b" to 0), tree.changedParentCounts(renamed, "/"))
    }

    @Test
    fun storedTreeSurvivesAWarmUp() = Harness().use { h ->
        h.module.setBrowseTree(JavaOnlyArray.of(category("a", item("x", "u"))))
        // This clears only the in-memory state, so warmUp has to read the tree back from
        // preferences.
        BrowseTreeRepository.resetForTesting()
        assertEquals("x", BrowseTreeRepository.warmUp(h.app).findItem("x")!!.mediaId)
        // The revision is also restored from preferences.
        assertEquals(1L, BrowseTreeRepository.info(h.app).revision)
    }
}
