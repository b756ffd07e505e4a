/*
 * Robolectric tests for the audio screen. They cover access checks, buying the audio edition,
 * streaming through AudioPlaybackService with the sign-in token, moving across segments and
 * chapters, and offline playback of downloaded chapters. Launcher binds the service, so the view
 * model's player becomes a MediaController, and the tests wait for that before playing. The stub's
 * recorded requests show whether audio came over the network.
 */
package com.alvivio.books

import androidx.media3.common.Player
import androidx.media3.session.MediaController
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AudioTest {
    private val server = Launcher.server

    @Test
    fun listenThroughThePlaybackServiceAcrossSegmentsAndChapters() {
        val viewModel = Launcher.launch()
        Launcher.signUp(viewModel)
        viewModel.setAudioScreen()
        // Before any purchase the library holds no audio edition, so the audio screen only shows a
        // message.
        Launcher.idleUntil { viewModel.state.value.message == "Your library does not contain an audio edition yet." }
        // Opening book 2 without its audio edition raises the access-denied dialog for the audio
        // format.
        viewModel.openAudio(runBlocking { viewModel.dao.book(2)!! })
        Launcher.idleUntil { viewModel.state.value.showAccessDenied }
        assertEquals("audio", viewModel.state.value.accessDeniedFormat)

        Launcher.buy(viewModel, 2, "audio")
        viewModel.setAudioScreen()
        Launcher.idleUntil { viewModel.state.value.screen == AppScreen.AUDIO }
        val chapters = viewModel.state.value.chapters
        // The stub's book 2 has two chapters of two segments each.
        assertEquals(listOf(2, 2), chapters.map { it.segments.size })
        // Playback calls need the connected controller; until binding completes, player is not yet
        // a MediaController.
        Launcher.idleUntil { viewModel.player is MediaController }

        viewModel.playSegment(0, 1)
        Launcher.idleUntil { viewModel.player.playbackState == Player.STATE_READY || viewModel.player.isPlaying }
        val token = viewModel.repository.tokenStore.read()
        // The second segment of the first chapter was fetched by its relative url, and the
        // recorded request ends with the token, so the stream went through the signed-in client.
        assertTrue(server.requests.any { it.startsWith("GET /${chapters[0].segments[1].url}") && it.endsWith(token!!) })
        viewModel.toggleAudio()
        Launcher.idleUntil { !viewModel.player.isPlaying }
        // Starts the periodic state refresh before seeking, then waits until the reported position
        // reaches 500.
        viewModel.refreshEveryFewSeconds()
        viewModel.seekAudio(500)
        Launcher.idleUntil { viewModel.state.value.position >= 500 }

        // Next and previous move across chapters; selectedChapter is zero-based, so 1 is the
        // second chapter.
        viewModel.playNext()
        Launcher.idleUntil { viewModel.state.value.selectedChapter == 1 }
        viewModel.playPrevious()
        Launcher.idleUntil { viewModel.state.value.selectedChapter == 0 }
        // Chapter 1 plays through its segments, and its end goes on to chapter 2.
        Launcher.idleUntil { viewModel.state.value.selectedChapter == 1 }
    }

    @Test
    fun downloadedChaptersPlayOffline() {
        val viewModel = Launcher.launch()
        Launcher.signUp(viewModel)
        Launcher.buy(viewModel, 2, "audio")
        viewModel.openAudio(runBlocking { viewModel.dao.book(2)!! })
        Launcher.idleUntil { viewModel.state.value.screen == AppScreen.AUDIO }
        val chapter = viewModel.state.value.chapters[0]
        viewModel.downloadChapter(chapter.id)
        Launcher.idleUntil { chapter.id in viewModel.state.value.downloadedChapters }
        // Each downloaded segment's row now holds a local path to a non-empty file.
        val files = runBlocking { viewModel.dao.segments(chapter.id) }.map { File(it.localPath!!) }
        assertTrue(files.all { it.length() > 0 })

        Launcher.setOnline(false)
        // Leaves the audio screen first, so the wait below sees a fresh opening made offline.
        viewModel.setScreen(AppScreen.HOME)
        viewModel.openAudio(runBlocking { viewModel.dao.book(2)!! })
        Launcher.idleUntil { viewModel.state.value.screen == AppScreen.AUDIO }
        assertEquals(setOf(chapter.id), viewModel.state.value.downloadedChapters)
        Launcher.idleUntil { viewModel.player is MediaController }
        // Counts the requests so far; playing the downloaded chapter must add no GET for audio.
        val requests = server.requests.size
        viewModel.playSegment(0)
        Launcher.idleUntil { viewModel.player.playbackState == Player.STATE_READY || viewModel.player.isPlaying }
        assertTrue(server.requests.drop(requests).none { it.startsWith("GET /audio/") })

        // Removing the download deletes the files, and offline the chapter then fails to play with
        // an error.
        viewModel.removeChapterDownload(chapter.id)
        Launcher.idleUntil { chapter.id !in viewModel.state.value.downloadedChapters }
        assertFalse(files.any { it.exists() })
        viewModel.playSegment(0)
        Launcher.idleUntil { viewModel.state.value.error != null }
        assertEquals("Connect to the internet or download this chapter before listening offline.", viewModel.state.value.error)
    }
}
