/*
 * Builds and hands out lazily created ExoPlayer singletons for visual, audio, stream overlay and
 * muted fallback playback, each getter reusing its player and data source factory once they exist.
 * The visual and stream getters also open a database provider and an LRU SimpleCache on external
 * storage, and the stream path reads through its cache with an HTTP-capable upstream. Media
 * sources are built from the factory a getter stored, so the matching getter must run first or the
 * !! on that factory throws. shutdown releases players, caches and providers and clears them, so
 * the next getter call starts over.
 */
package online.ixvalin.player.player

import android.content.Context
import android.content.ContextWrapper
import android.net.Uri
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.common.util.Util
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.FileDataSource
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.dash.DashMediaSource
import androidx.media3.exoplayer.dash.manifest.DashManifestParser
import androidx.media3.exoplayer.hls.HlsMediaSource
import androidx.media3.exoplayer.hls.playlist.DefaultHlsPlaylistParserFactory
import androidx.media3.exoplayer.offline.FilteringManifestParser
import androidx.media3.exoplayer.smoothstreaming.SsMediaSource
import androidx.media3.exoplayer.smoothstreaming.manifest.SsManifestParser
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter
import java.io.File
import online.ixvalin.player.R
import online.ixvalin.player.utils.Constants
import online.ixvalin.player.utils.Dlog
import online.ixvalin.player.utils.FileUtils
import online.ixvalin.player.utils.Utils

object PlayerUtil {
    const val TAG: String = "PlayerUtil"
    /**
     * Each player stays null until its getter first runs, and again after shutdown; initPlayer
     * never replaces a non-null one.
     */
    private var mVisualPlayer: ExoPlayer? = null
    private var mAudioPlayer: ExoPlayer? = null
    private var mStreamOverlayPlayer: ExoPlayer? = null
    private var mVisualPlayerFallback: ExoPlayer? = null
    /**
     * These providers back the index of the visual and stream caches; each is closed only while
     * its cache is absent, or in shutdown.
     */
    private var mExoDBProvider: StandaloneDatabaseProvider? = null
    private var mStreamExoDBProvider: StandaloneDatabaseProvider? = null
    /**
     * Set by the getters and read with !! by the media source methods, so each is null before its
     * first matching getter call; shutdown clears only the stream factory, so the visual and audio
     * factories outlive it.
     */
    private var mVisualDataSourceFactory: DataSource.Factory? = null
    private var mAudioDataSourceFactory: DataSource.Factory? = null
    private var mVisualDataSourceStreamFactory: DataSource.Factory? = null
    /**
     * A SimpleCache locks its folder and only one instance per folder may be open in the process,
     * so each cache is built once and kept until shutdown.
     */
    private var mVisualCache: SimpleCache? = null
    private var mStreamVisualCache: SimpleCache? = null
    /**
     * Arguments are min buffer 200 ms, max buffer 1,000 ms, and 200 ms buffered before playback
     * starts and after a rebuffer, so the stream player starts fast and holds at most about one
     * second ahead, far below DefaultLoadControl's defaults.
     */
    private var streamLoadControl: DefaultLoadControl =
        DefaultLoadControl.Builder().setBufferDurationsMs(200, 1_000, 200, 200).build()

    /**
     * Singleton-This provides the visual player instance.
     *
     * @param context Context
     * @return ExoPlayer instance
     */
    fun getVisualPlayerInstance(context: ContextWrapper): ExoPlayer {
        Dlog.i(TAG, "getVisualPlayerInstance", "Getting visual player instance")
        // initPlayer returns the existing player when there is one, so repeated calls yield the
        // same instance; the factory is likewise kept once made.
        mVisualPlayer = initPlayer(mVisualPlayer, context, false)
        mVisualDataSourceFactory = initVisualDataSourceFactory(context)
        return mVisualPlayer!!
    }

    fun initFallbackPlayer(context: ContextWrapper): ExoPlayer {
        Dlog.i(TAG, "initFallbackPlayers", "Initializing fallback players")
        mVisualPlayerFallback = initPlayer(mVisualPlayerFallback, context, false)
        // Repeat mode and zero volume are applied on every call, so the fallback loops its whole
        // playlist silently even if a caller changed them in between.
        mVisualPlayerFallback?.repeatMode = Player.REPEAT_MODE_ALL
        mVisualPlayerFallback?.volume = 0f
        return mVisualPlayerFallback!!
    }

    /**
     * Singleton-This provides audio player instance for our exoplayer audio instance.
     *
     * @param context Context
     * @return ExoPlayer instance
     */
    fun getAudioPlayerInstance(context: ContextWrapper): ExoPlayer {
        Dlog.i(TAG, "getAudioPlayerInstance", "Getting audio player instance")
        mAudioPlayer = initPlayer(mAudioPlayer, context, false)
        // Audio gets no cache; its factory reads local files only.
        mAudioDataSourceFactory = initAudioDataSourceFactory()
        return mAudioPlayer!!
    }

    /**
     * Singleton-This provides another player instance for our exo
     * player using the stream load control.
     *
     * @param context Context
     * @return ExoPlayer instance
     */
    fun getStreamOverlayPlayerInstance(context: ContextWrapper): ExoPlayer {
        Dlog.i(TAG, "getStreamOverlayPlayerInstance", "Getting stream overlay player instance")
        mStreamOverlayPlayer = initPlayer(mStreamOverlayPlayer, context, true)
        // This also opens the stream cache and its provider, which the returned factory needs.
        mVisualDataSourceStreamFactory = initStreamDataSourceFactory(context)
        return mStreamOverlayPlayer!!
    }

    fun getVisualMediaSource(source: Uri): MediaSource {
        // Throws NullPointerException if getVisualPlayerInstance has not run yet, since the
        // factory is set only there.
        return getMediaSource(source, mVisualDataSourceFactory!!)
    }

    fun getAudioMediaSource(source: Uri): MediaSource {
        return getMediaSource(source, mAudioDataSourceFactory!!)
    }

    fun getStreamMediaSourceFactory(): ProgressiveMediaSource.Factory {
        // The stream path offers only progressive sources, with no type switch; it throws
        // NullPointerException until getStreamOverlayPlayerInstance has run, and again after
        // shutdown clears the factory.
        return ProgressiveMediaSource.Factory(mVisualDataSourceStreamFactory!!)
    }

    /**
     * Initialize exo player and configure load control, track selector and bandwidth meter.
     *
     * @param context        Context
     * @param exo            ExoPlayer instance to init
     * @param stream to indicate if it's a stream
     * @return ExoPlayer instance
     */
    private fun initPlayer(exo: ExoPlayer?, context: Context, stream: Boolean): ExoPlayer {
        var local = exo
        if (local == null) {
            // Each new player gets its own track selector and bandwidth meter; only the stream
            // player uses the short-buffer streamLoadControl, the others a fresh default one.
            local = ExoPlayer.Builder(context)
                .setLoadControl(if (stream) streamLoadControl else DefaultLoadControl())
                .setTrackSelector(DefaultTrackSelector(context))
                .setBandwidthMeter(DefaultBandwidthMeter.Builder(context).build())
                .build()
        }
        return local
    }

    /**
     * Init an ExoDatabaseProvider, closing any previous one.
     */
    private fun initDBProvider(context: ContextWrapper) {
        Dlog.i(TAG, "initDBProvider", "Initializing EXO Database Provider")
        // Any earlier provider is closed before a new one opens, so repeated calls do not leave
        // database handles open; while the visual cache lives, it keeps the provider it uses.
        if (mVisualCache != null) return
        if (mExoDBProvider != null) {
            mExoDBProvider?.close()
            mExoDBProvider = null
        }
        mExoDBProvider = StandaloneDatabaseProvider(context)
    }

    private fun initStreamDBProvider(context: ContextWrapper) {
        Dlog.i(
            TAG,
            "initStreamDBProvider",
            "Initializing EXO Database Provider for stream overlay"
        )
        // As in initDBProvider, a live stream cache keeps its provider, so nothing is closed or
        // reopened while it exists.
        if (mStreamVisualCache != null) return
        if (mStreamExoDBProvider != null) {
            mStreamExoDBProvider?.close()
            mStreamExoDBProvider = null
        }
        mStreamExoDBProvider = StandaloneDatabaseProvider(context)
    }

    /**
     * Init a visual cache in external storage; a failure is logged.
     */
    private fun initVisualCache(context: ContextWrapper) {
        Dlog.i(TAG, "initVisualCache", "Initializing visual cache")
        // The folder name comes from a string resource; a null folder from FileUtils skips both
        // provider and cache, leaving mVisualCache null.
        val dir = context.getString(R.string.ixvalin_cache)
        val cacheDir: File? = FileUtils.getExternalStorage(context, dir)
        if (cacheDir != null) {
            try {
                // The provider must be set before SimpleCache reads it with !!; once the cache
                // exists this step returns early and leaves it alone.
                initDBProvider(context)
                if (mVisualCache == null) {
                    // Entries are evicted least recently used first once the total cached bytes
                    // exceed Constants.MAX_CACHE_SIZE_B.
                    mVisualCache = SimpleCache(
                        cacheDir,
                        LeastRecentlyUsedCacheEvictor(Constants.MAX_CACHE_SIZE_B),
                        mExoDBProvider!!
                    )
                }
            } catch (e: IllegalStateException) {
                // SimpleCache throws IllegalStateException when another instance already holds the
                // folder; the error is only logged and mVisualCache keeps its old value.
                Dlog.e(TAG, "initVisualCache", "Unable to initialize visual cache", e)
            }
        }
    }

    private fun initStreamOverlayCache(context: ContextWrapper) {
        Dlog.i(
            TAG,
            "initStreamOverlayCache",
            "Initializing visual cache for stream overlay"
        )
        // Unlike the visual cache, the folder name here is a fixed literal rather than a resource.
        val cacheDir: File? = FileUtils.getExternalStorage(context, "stream_cache")
        if (cacheDir != null) {
            try {
                initStreamDBProvider(context)
                if (mStreamVisualCache == null) {
                    mStreamVisualCache = SimpleCache(
                        cacheDir,
                        LeastRecentlyUsedCacheEvictor(Constants.MAX_CACHE_SIZE_B),
                        mStreamExoDBProvider!!
                    )
                }
            } catch (e: IllegalStateException) {
                // As with the visual cache, the failure is only logged and mStreamVisualCache
                // keeps its old value.
                Dlog.e(
                    TAG,
                    "initStreamOverlayCache",
                    "Unable to initialize visual cache",
                    e
                )
            }
        }
    }

    /**
     * Creates a FileDataSourceFactory to read data from local files.
     *
     * @return Media source factory.
     */
    private fun initVisualDataSourceFactory(context: ContextWrapper): DataSource.Factory {
        Dlog.i(
            TAG,
            "initVisualDataSourceFactory",
            "Initializing data source factory"
        )
        initVisualCache(context)
        // After the first call the stored factory is returned; otherwise a FileDataSource factory,
        // which reads local file URIs, is made.
        return mVisualDataSourceFactory ?: FileDataSource.Factory()
    }

    private fun initStreamDataSourceFactory(context: ContextWrapper): DataSource.Factory {
        Dlog.i(
            TAG,
            "initStreamDataSourceFactory",
            "Initializing data source factory for stream overlay"
        )
        initStreamOverlayCache(context)
        // The !! needs initStreamOverlayCache to have produced a cache; if the folder was null or
        // construction threw, this throws NullPointerException. Reads try the cache first and on a
        // miss go to DefaultDataSource, which serves local schemes itself and network URIs through
        // the HTTP factory, whose user agent combines the app name with version details.
        return mVisualDataSourceStreamFactory
            ?: CacheDataSource.Factory().setCache(mStreamVisualCache!!)
                .setUpstreamDataSourceFactory(
                    DefaultDataSource.Factory(
                        context, DefaultHttpDataSource.Factory()
                            .setUserAgent(
                                Util.getUserAgent(
                                    context,
                                    context.getString(R.string.app_name)
                                )
                            )
                    )
                )
    }

    /**
     * Creates a FileDataSourceFactory to read data from local files.
     *
     * @return Media source factory.
     */
    private fun initAudioDataSourceFactory(): DataSource.Factory {
        Dlog.i(
            TAG,
            "initAudioDataSourceFactory",
            "Initializing data source factory for audio player"
        )
        // Same reuse rule as the visual factory: the existing factory, else a new FileDataSource
        // one.
        return mAudioDataSourceFactory ?: FileDataSource.Factory()
    }

    /**
     * Get media source for given URI.
     *
     * @param src URI to build data source.
     * @param dataSourceFactory Factory required for every instance.
     * @return Prepared media source
     */
    private fun getMediaSource(src: Uri, dataSourceFactory: DataSource.Factory): MediaSource {
        // The content type is inferred from the URI by Utils; for example a DASH result picks
        // DashMediaSource, while C.CONTENT_TYPE_OTHER falls to progressive playback.
        val type = Utils.getExoStreamContentType(src)
        Dlog.i(TAG, "getMediaSource", "Source $src")
        Dlog.i(
            TAG,
            "getMediaSource",
            "Building media source " + src.lastPathSegment + " w/ type: " + type
        )
        val item: MediaItem = MediaItem.fromUri(src)
        when (type) {
            // A FilteringManifestParser with null stream keys returns the parsed manifest
            // unfiltered.
            C.CONTENT_TYPE_DASH -> return DashMediaSource.Factory(dataSourceFactory)
                .setManifestParser(
                    FilteringManifestParser(
                        DashManifestParser(),
                        null
                    )
                )
                .createMediaSource(item)

            C.CONTENT_TYPE_HLS -> return HlsMediaSource.Factory(dataSourceFactory)
                .setPlaylistParserFactory(DefaultHlsPlaylistParserFactory())
                .createMediaSource(item)

            C.CONTENT_TYPE_SS -> return SsMediaSource.Factory(dataSourceFactory)
                .setManifestParser(
                    FilteringManifestParser(
                        SsManifestParser(),
                        null
                    )
                )
                .createMediaSource(item)

            C.CONTENT_TYPE_OTHER -> return ProgressiveMediaSource.Factory(dataSourceFactory)
                .createMediaSource(item)
        }
        // Every matched branch returns, so only another type, such as C.CONTENT_TYPE_RTSP, reaches
        // this throw.
        throw IllegalStateException("Unsupported stream type: $type")
    }

    /* We are finish w/ exo player shutdown all players, caches and providers */
    fun shutdown() {
        Dlog.i(TAG, "shutdown", "Releasing all players, caches and providers")
        // Players are released before the caches they may read through, and caches before the
        // providers that back their index, since releasing a cache can still write to its
        // provider.
        mVisualPlayer?.release()
        mAudioPlayer?.release()
        mStreamOverlayPlayer?.release()
        mVisualPlayerFallback?.release()
        mVisualCache?.release()
        mVisualCache = null
        mStreamVisualCache?.release()
        mStreamVisualCache = null
        mExoDBProvider?.close()
        mExoDBProvider = null
        mStreamExoDBProvider?.close()
        mStreamExoDBProvider = null
        // Clearing the fields lets the getters build fresh players, and a stream factory on a
        // fresh cache, on their next call.
        mVisualPlayer = null
        mAudioPlayer = null
        mStreamOverlayPlayer = null
        mVisualPlayerFallback = null
        mVisualDataSourceStreamFactory = null
    }
}
