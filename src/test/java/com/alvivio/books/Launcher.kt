package com.alvivio.books

import android.content.ComponentName
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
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
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.io.File
import java.time.Duration
import stubs.BookServer

/**
 * The host's part of a start under Robolectric: the server's replacement from stubs/ on a free port
 * of 127.0.0.1 with books.site.url pointed at it, the network, WorkManager's provider and a bindable
 * AudioPlaybackService; then MainActivity, started as Android starts it.
 */
object Launcher {
    private var service: ServiceController<AudioPlaybackService>? = null
    val server: BookServer by lazy { BookServer().apply { start(); System.setProperty("books.site.url", url) } }

    fun launch(online: Boolean = true): BooksViewModel {
        server
        val app = RuntimeEnvironment.getApplication()
        setOnline(online)
        if (!WorkManager.isInitialized()) {
            Robolectric.setupContentProvider(InitializationProvider::class.java, "com.alvivio.books.androidx-startup")
        }
        // One service at a time, as on a device: its media session's id is unique in the process.
        service?.destroy()
        service = Robolectric.buildService(AudioPlaybackService::class.java).create()
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, AudioPlaybackService::class.java),
            service!!.get().onBind(Intent(MediaSessionService.SERVICE_INTERFACE)),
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

    /** Creates an account through the app's sign-up, once the catalogue is in, and returns its e-mail. */
    fun signUp(viewModel: BooksViewModel): String {
        idleUntil { !viewModel.state.value.loading }
        val email = "reader${System.nanoTime()}@example.com"
        viewModel.authenticate("Asha Reader", "0712000000", email, "secret", register = true)
        idleUntil { viewModel.state.value.user != null }
        return email
    }

    /** Buys an edition through the app, approves it on the replacement and refreshes the library. */
    fun buy(viewModel: BooksViewModel, bookId: Long, edition: String) {
        val receipt = File(RuntimeEnvironment.getApplication().cacheDir, "receipt.jpg").apply { writeText("paid") }
        val count = server.payments.size
        viewModel.submitPayment(runBlocking { viewModel.dao.book(bookId)!! }, edition, Uri.fromFile(receipt))
        idleUntil { server.payments.size > count }
        server.approve(server.payments.last().id)
        viewModel.clearMessage()
        viewModel.refreshAccount()
        idleUntil { viewModel.state.value.message == "Your account and library are up to date." }
    }

    /** Runs the main looper, its clock going with real time, until the condition holds. */
    fun idleUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        do {
            check(System.currentTimeMillis() < end) { "Timed out waiting for the app" }
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        } while (!condition())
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
