/*
 * Hosts the player in a media session service, so audio keeps playing without an activity.
 * onCreate builds one ExoPlayer whose media sources load through authenticatedAudioDataSource and
 * wraps it in a session. onGetSession hands that session to every controller that connects.
 * onDestroy releases both.
 */
package com.alvivio.books.playback

import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService

/**
 * Keeps playback going in the background: BooksViewModel's MediaController drives this session.
 */
class AudioPlaybackService : MediaSessionService() {
    private var session: MediaSession? = null

    override fun onCreate() {
        super.onCreate()
        val player = ExoPlayer.Builder(this)
            .setMediaSourceFactory(DefaultMediaSourceFactory(authenticatedAudioDataSource(this)))
            .build()
        session = MediaSession.Builder(this, player).build()
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? = session

    override fun onDestroy() {
        // The player is released before the session that wraps it, and session is set to null
        // afterwards, so onGetSession then returns null.
        session?.run {
            player.release()
            release()
        }
        session = null
        super.onDestroy()
    }
}
