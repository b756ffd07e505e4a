package com.alvivio.books

import android.content.ComponentName
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.media3.session.MediaSessionService
import androidx.startup.InitializationProvider
import androidx.work.WorkManager
import com.alvivio.books.playback.AudioPlaybackService
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import stubs.BookServer

/**
 * The host's part of a start under Robolectric: the server's replacement from stubs/ on a free port
 * of 127.0.0.1 with books.site.url pointed at it, the network, WorkManager's provider and a bindable
 * AudioPlaybackService; then MainActivity, started as Android starts it.
 */
object Launcher {
    val server: BookServer by lazy { BookServer().apply { start(); System.setProperty("books.site.url", url) } }

    fun launch(online: Boolean = true): BooksViewModel {
        server
        val app = RuntimeEnvironment.getApplication()
        setOnline(online)
        if (!WorkManager.isInitialized()) {
            Robolectric.setupContentProvider(InitializationProvider::class.java, "com.alvivio.books.androidx-startup")
        }
        val service = Robolectric.buildService(AudioPlaybackService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, AudioPlaybackService::class.java),
            service.onBind(Intent(MediaSessionService.SERVICE_INTERFACE)),
        )
        return Robolectric.buildActivity(MainActivity::class.java).setup().get().viewModel
    }

    fun setOnline(online: Boolean) {
        val manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)!!
        val capabilities = ShadowNetworkCapabilities.newInstance()
        if (online) {
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        }
        shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, capabilities)
    }

    /** Runs the main looper until the condition holds; work on other threads needs real time. */
    fun idleUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "Timed out waiting for the app" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }
}

/** The README's start: MainActivity against the replacement, printing what a new user would see. */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val viewModel = Launcher.launch()
        Launcher.idleUntil { !viewModel.state.value.loading }
        println("State: ${viewModel.state.value}")
        runBlocking { viewModel.books.first() }.forEach { println("Book ${it.id}: ${it.title} (${it.priceTzs} TZS)") }
    }
}
