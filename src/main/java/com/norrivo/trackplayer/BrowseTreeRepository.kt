package com.norrivo.trackplayer

import android.content.Context
import androidx.media3.session.MediaLibraryService.MediaLibrarySession
import com.norrivo.trackplayer.models.BrowseTree
import kotlinx.serialization.json.Json

/**
 * The media library's browse tree, kept in the "TrackPlayerPrefs" preferences so a library browser
 * sees it before JS runs. Each update bumps the revision and tells the running library session
 * which parents changed.
 */
internal object BrowseTreeRepository {
    class Info(val isEmpty: Boolean, val revision: Long)

    const val ROOT_ID = "/"
    private const val TREE_KEY = "browse_tree"
    private const val REVISION_KEY = "browse_tree_revision"

    private var tree: BrowseTree? = null
    private var revision = 0L

    /** The running library session, set by the playback service while it lives. */
    @Volatile
    var session: MediaLibrarySession? = null

    @Synchronized
    fun warmUp(context: Context): BrowseTree {
        tree?.let { return it }
        val prefs = context.getSharedPreferences(TrackPlayerModule.PLAYER_PREFS_NAME, Context.MODE_PRIVATE)
        revision = prefs.getLong(REVISION_KEY, 0L)
        val loaded = prefs.getString(TREE_KEY, null)
            ?.let { runCatching { Json.decodeFromString(BrowseTree.serializer(), it) }.getOrNull() }
            ?: BrowseTree()
        tree = loaded
        return loaded
    }

    fun update(context: Context, incoming: BrowseTree) {
        val changed = synchronized(this) {
            val old = warmUp(context)
            tree = incoming
            revision += 1
            context.getSharedPreferences(TrackPlayerModule.PLAYER_PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString(TREE_KEY, Json.encodeToString(BrowseTree.serializer(), incoming))
                .putLong(REVISION_KEY, revision)
                .apply()
            old.changedParentCounts(incoming, ROOT_ID)
        }
        val library = session ?: return
        EventBroker.onMain { changed.forEach { (parentId, count) -> library.notifyChildrenChanged(parentId, count, null) } }
    }

    @Synchronized
    fun info(context: Context): Info = Info(warmUp(context).categories.isEmpty(), revision)

    @Synchronized
    internal fun resetForTesting() {
        tree = null
        revision = 0L
    }
}
