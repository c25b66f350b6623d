package com.norrivo.trackplayer

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.LruCache

import androidx.media3.common.util.BitmapLoader
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DataSourceBitmapLoader

import com.facebook.binaryresource.FileBinaryResource
import com.facebook.common.executors.CallerThreadExecutor
import com.facebook.common.references.CloseableReference
import com.facebook.datasource.BaseDataSubscriber
import com.facebook.datasource.DataSource
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.imagepipeline.cache.DefaultCacheKeyFactory
import com.facebook.imagepipeline.core.ImagePipelineFactory
import com.facebook.imagepipeline.image.CloseableBitmap
import com.facebook.imagepipeline.image.CloseableImage
import com.facebook.imagepipeline.request.ImageRequest
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.SettableFuture

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * {@link androidx.media3.common.util.BitmapLoader} that routes URIs by scheme.
 *
 * <ul>
 *   <li><b>{@code file://}</b> / <b>{@code content://}</b>: decoded from Java streams
 *       on a small executor</li>
 *   <li>Everything else: Fresco's disk cache when hot, else an async Fresco fetch,
 *       else Media3's {@code DataSourceBitmapLoader} as a last resort</li>
 * </ul>
 * Memory-caches every result so repeat loads are served immediately.
 */
@UnstableApi
class TrackPlayerBitmapLoader(private val context: Context) : BitmapLoader {

    // Lazily constructed — only used as a last-resort fallback.
    private val fallbackLoader: DataSourceBitmapLoader by lazy { DataSourceBitmapLoader(context) }

    /**
     * Two threads are shared by byte-array decodes, file and content decodes, and fallback
     * completions.
     */
    private val executor: ExecutorService = Executors.newFixedThreadPool(2)

    // 16 MB in-process LRU of decoded bitmaps, sized by bitmap byte count.
    private val memoryCache = object : LruCache<Uri, Bitmap>(16 * 1024 * 1024) {
        // Entries are sized in pixel bytes. A 1000×1000 ARGB_8888 bitmap is 4,000,000 bytes, so
        // about four of them fit in the 16,777,216-byte limit.
        override fun sizeOf(key: Uri, value: Bitmap): Int = value.byteCount
    }

    /**
     * Byte-array decodes have no URI key, so they are never memory-cached.
     */
    override fun decodeBitmap(data: ByteArray): ListenableFuture<Bitmap> {
        val future = SettableFuture.create<Bitmap>()
        executor.execute {
            try {
                val bmp = BitmapFactory.decodeByteArray(data, 0, data.size)
                // decodeByteArray returns null for unrecognised data, so a null result becomes an
                // exception here.
                if (bmp != null) future.set(bmp) else future.setException(
                    IllegalArgumentException("Failed to decode bitmap from byte array")
                )
            } catch (t: Throwable) {
                future.setException(t)
            }
        }
        return future
    }

    override fun loadBitmap(uri: Uri): ListenableFuture<Bitmap> {
        // 1) Memory cache: fastest path, repeat loads resolve immediately.
        memoryCache.get(uri)?.takeIf { !it.isRecycled }?.let { cached ->
            return Futures.immediateFuture(cached)
        }

        val future = SettableFuture.create<Bitmap>()
        // The scheme is lowercased so "FILE" and "Content" also take the local paths; a null
        // scheme goes to Fresco.
        val scheme = uri.scheme?.lowercase()

        when (scheme) {
            // 2) Local file: plain Java stream decode on our executor.
            "file" -> executor.execute {
                try {
                    val bmp = uri.path?.let { BitmapFactory.decodeFile(it) }
                    if (bmp != null) {
                        memoryCache.put(uri, bmp)
                        future.set(bmp)
                    } else {
                        // A file that fails to decode locally still gets the Fresco and fallback
                        // attempts, run on this executor thread.
                        loadViaFrescoOrFallback(uri, future)
                    }
                } catch (_: Throwable) {
                    loadViaFrescoOrFallback(uri, future)
                }
            }

            // 3) content:// (DocumentProvider/SAF): plain Java stream decode.
            "content" -> executor.execute {
                try {
                    context.contentResolver.openInputStream(uri)?.use { stream ->
                        val bmp = BitmapFactory.decodeStream(stream)
                        if (bmp != null) {
                            memoryCache.put(uri, bmp)
                            future.set(bmp)
                            // Returns only after caching. A null stream or a null bitmap falls
                            // through to Fresco below.
                            return@execute
                        }
                    }
                } catch (_: Throwable) { /* fall through */ }
                loadViaFrescoOrFallback(uri, future)
            }

            // 4) Everything else (http, https, custom): the disk-cache lookup runs on our
            //    executor, then Fresco's async fetch → DataSource.subscribe pattern so
            //    we don't block any executor thread.
            else -> executor.execute { loadViaFrescoOrFallback(uri, future) }
        }
        return future
    }

    /**
     * Fresco disk-cache lookup, then an async Fresco decoded-image fetch, with
     * {@link #loadFallback} as a last resort.
     */
    private fun loadViaFrescoOrFallback(uri: Uri, future: SettableFuture<Bitmap>) {
        try {
            // Fresco is used only when the host app has initialised it; otherwise the fallback
            // loader handles the URI.
            if (Fresco.hasBeenInitialized()) {
                val imageRequest = ImageRequest.fromUri(uri)
                if (imageRequest != null) {
                    // 4a) Fresco disk cache — decode the cached file directly if present.
                    val cacheKey = DefaultCacheKeyFactory.getInstance()
                        .getEncodedCacheKey(imageRequest, context)
                    @Suppress("DEPRECATION")
                    val cachedResource = ImagePipelineFactory.getInstance()
                        .diskCachesStoreSupplier.get().mainFileCache.getResource(cacheKey)
                    val file = (cachedResource as? FileBinaryResource)?.file
                    // A cache entry whose file no longer exists falls through to the async fetch.
                    if (file != null && file.exists()) {
                        val bmp = BitmapFactory.decodeFile(file.absolutePath)
                        if (bmp != null) {
                            memoryCache.put(uri, bmp)
                            future.set(bmp)
                            return
                        }
                    }

                    // 4b) Async fetch through Fresco; callbacks run on the
                    //     thread that delivers the result.
                    val dataSource = Fresco.getImagePipeline()
                        .fetchDecodedImage(imageRequest, null)
                    // With CallerThreadExecutor, callbacks run on whichever thread Fresco delivers
                    // on, so the future may complete there rather than on our executor.
                    dataSource.subscribe(object : BaseDataSubscriber<CloseableReference<CloseableImage>>() {
                        override fun onNewResultImpl(
                            ds: DataSource<CloseableReference<CloseableImage>>
                        ) {
                            // Intermediate results arrive with isFinished false and are ignored;
                            // only the final result is used.
                            if (!ds.isFinished) return
                            val ref = ds.result
                            try {
                                val closeable = ref?.get()
                                val underlying = (closeable as? CloseableBitmap)?.underlyingBitmap
                                if (underlying != null && !underlying.isRecycled) {
                                    // Copy: Fresco owns the original and closing `ref`
                                    // below will release it back to its pool.
                                    val safeCopy = underlying.copy(
                                        underlying.config ?: Bitmap.Config.ARGB_8888,
                                        /* isMutable = */ false,
                                    )
                                    memoryCache.put(uri, safeCopy)
                                    future.set(safeCopy)
                                    return
                                }
                            } finally {
                                // The reference is closed on both the success and the empty path;
                                // the copy made above stays usable after the close.
                                CloseableReference.closeSafely(ref)
                            }
                            // Fresco resolved but returned no bitmap — fall through
                            // to the last-resort loader.
                            loadFallback(uri, future)
                        }

                        override fun onFailureImpl(
                            ds: DataSource<CloseableReference<CloseableImage>>
                        ) {
                            loadFallback(uri, future)
                        }
                    }, CallerThreadExecutor.getInstance())
                    // Returning here keeps the fallback below from also completing the same future
                    // while the fetch is in flight.
                    return // async path in-flight; future resolves on callback above
                }
            }
        } catch (_: Throwable) {
            // Fall through to the last-resort loader.
        }
        loadFallback(uri, future)
    }

    /**
     * Last-resort path: Media3's DataSourceBitmapLoader, with the result cached
     * and delivered on our executor.
     */
    private fun loadFallback(uri: Uri, future: SettableFuture<Bitmap>) {
        try {
            val inner = fallbackLoader.loadBitmap(uri)
            inner.addListener({
                try {
                    // get() does not block here, because the listener runs only after inner
                    // completes. Failures and cancellation surface as exceptions and are passed
                    // on.
                    val bmp = inner.get()
                    if (bmp != null) memoryCache.put(uri, bmp)
                    future.set(bmp)
                } catch (t: Throwable) {
                    future.setException(t)
                }
            }, executor)
        } catch (t: Throwable) {
            future.setException(t)
        }
    }

    /**
     * Every MIME type is accepted; formats that cannot be decoded show up as failed futures.
     */
    override fun supportsMimeType(mimeType: String): Boolean = true
}
