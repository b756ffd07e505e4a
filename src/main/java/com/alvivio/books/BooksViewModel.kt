/*
 * Holds the app's whole UI state in one StateFlow and changes it in response to user actions:
 * sign-in, sign-out, server refresh, opening PDFs, audio playback and downloads, notifications and
 * payment receipts. Each action builds a new AppUiState through update, usually inside a
 * viewModelScope coroutine that calls the repository or API within runCatching and turns failures
 * into text with readableError. Audio goes through player, which is the session MediaController
 * once it connects and the local ExoPlayer before that. A shared listener copies the playing flag
 * and duration into state and moves to the next chapter when a playlist ends. At start-up the init
 * block restores the cached user, refreshes once, then checks connectivity every 25 seconds.
 */
package com.alvivio.books

import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.google.android.gms.tasks.Tasks
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.MoreExecutors
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.Gson
import com.alvivio.books.data.AudioSegmentEntity
import com.alvivio.books.data.AuthPayload
import com.alvivio.books.data.BookEntity
import com.alvivio.books.data.BooksRepository
import com.alvivio.books.data.DevicePayload
import com.alvivio.books.data.SITE_URL
import com.alvivio.books.data.User
import com.alvivio.books.playback.AudioPlaybackService
import com.alvivio.books.playback.authenticatedAudioDataSource
import com.alvivio.books.worker.PendingLogoutWorker
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Every coroutine launched here runs in viewModelScope, so the endless loops in init and
 * refreshEveryFewSeconds stop when the ViewModel is cleared.
 */
class BooksViewModel(application: Application) : AndroidViewModel(application) {
    internal val repository = BooksRepository(application)
    val dao = repository.dao
    /**
     * Local player used until the session controller connects. Its media sources read through
     * authenticatedAudioDataSource, so remote segment URLs are fetched with that data source.
     */
    private val fallbackPlayer = ExoPlayer.Builder(application)
        .setMediaSourceFactory(DefaultMediaSourceFactory(authenticatedAudioDataSource(application)))
        .build()
    /**
     * Chapter ids whose download is running. downloadChapter adds an id here before starting and
     * skips any chapter whose id is already present.
     */
    private val activeAudioDownloads = mutableSetOf<Long>()
    internal val _state = MutableStateFlow(AppUiState())
    val state: StateFlow<AppUiState> = _state.asStateFlow()
    private lateinit var controllerFuture: ListenableFuture<MediaController>
    private var mediaController: MediaController? = null
    val player: Player
        get() = mediaController ?: fallbackPlayer

    val books = dao.observeBooks()
    val library = dao.observeLibrary()
    val notifications = dao.observeNotifications()

    /**
     * Applies block to the current state and publishes the result. The read and the write are two
     * separate steps, so concurrent calls from different threads could lose one change.
     */
    private fun update(block: AppUiState.() -> AppUiState) {
        _state.value = _state.value.block()
    }

    /**
     * Changing screen also clears any pending error and message.
     */
    fun setScreen(screen: AppScreen) = update { copy(screen = screen, error = null, message = null) }
    fun setSearch(value: String) = update { copy(search = value) }
    fun openAuth(register: Boolean = false) = update {
        copy(error = null, authOpen = true, registerMode = register)
    }
    fun closeAuth() = update { copy(error = null, authOpen = false) }
    fun setRegisterMode(register: Boolean) = update { copy(error = null, registerMode = register) }
    fun openBook(book: BookEntity) = update { copy(selectedBook = book, message = null, error = null) }
    fun closeBook() = update { copy(selectedBook = null, error = null) }
    fun setEdition(edition: String) = update { copy(edition = edition) }
    /**
     * A signed-out user gets the sign-in dialog instead of the payment sheet.
     */
    fun openPayment() = if (_state.value.user == null) openAuth() else update { copy(paymentOpen = true) }
    fun closePayment() = update { copy(paymentOpen = false) }
    fun clearMessage() = update { copy(message = null, error = null) }
    /**
     * Clamps against the current pdfPages. With 10 pages, 12 becomes 9 and -3 becomes 0. With 0
     * pages the upper bound is raised to 0, so every value becomes 0.
     */
    fun setPage(page: Int) = update { copy(page = page.coerceIn(0, (pdfPages - 1).coerceAtLeast(0))) }
    fun setPdfPages(count: Int) = update { copy(pdfPages = count.coerceAtLeast(0)) }
    /**
     * Takes one snapshot of each flow with first(). It prefers the first library book with audio
     * access, then the first catalogue book with access, and otherwise shows the library with a
     * message.
     */
    fun setAudioScreen() {
        if (_state.value.user == null) openAuth() else viewModelScope.launch {
            val target = dao.observeLibrary().first().firstOrNull { it.hasAudioAccess }
                ?: dao.observeBooks().first().firstOrNull { it.hasAudioAccess }
        if (target != null) openAudio(target) else update { copy(screen = AppScreen.LIBRARY, message = "Your library does not contain an audio edition yet.") }
        }
    }

    /**
     * The same listener is attached to both fallbackPlayer and the controller, so state follows
     * whichever one is playing.
     */
    private val audioListener = object : Player.Listener {
        override fun onPlaybackStateChanged(state: Int) {
            // Player duration is negative while it is unknown, so it is clamped to 0.
            update { copy(duration = player.duration.coerceAtLeast(0)) }
            // The playlist holds one chapter's segments, so STATE_ENDED means the last segment has
            // finished. playNext then finds no later segment and starts the next chapter.
            if (state == Player.STATE_ENDED && _state.value.chapters.isNotEmpty()) playNext()
        }
        override fun onPlayerError(error: PlaybackException) = update {
            copy(error = readableError(error), playing = false)
        }
        override fun onIsPlayingChanged(isPlaying: Boolean) = update { copy(playing = isPlaying) }
    }

    init {
        val serviceToken = SessionToken(
            application,
            ComponentName(application, AudioPlaybackService::class.java),
        )
        // buildAsync connects to AudioPlaybackService in the background. With directExecutor, the
        // listener runs on the thread that completes the future.
        controllerFuture = MediaController.Builder(application, serviceToken).buildAsync().also { future ->
            future.addListener({
                // If the connection fails, the exception is swallowed. mediaController stays null
                // and playback remains on fallbackPlayer.
                runCatching { future.get() }.onSuccess { controller ->
                    mediaController = controller
                    controller.addListener(audioListener)
                    // The listener only reports later changes, so the controller's current values
                    // are copied into state once here.
                    update { copy(playing = controller.isPlaying, duration = controller.duration.coerceAtLeast(0)) }
                }
            }, MoreExecutors.directExecutor())
        }
        fallbackPlayer.addListener(audioListener)
        // Once the session controller is connected, hand the fallback player's item over to it.
        viewModelScope.launch {
            // Polls every 50 ms. If the controller never connects, this loop runs until
            // viewModelScope is cancelled.
            while (mediaController == null) delay(50)
            // Only the current item is handed over; the other items queued on fallbackPlayer are
            // not.
            fallbackPlayer.currentMediaItem?.let { item ->
                mediaController?.apply {
                    setMediaItem(item)
                    prepare()
                    if (fallbackPlayer.isPlaying) play()
                }
                fallbackPlayer.release()
            }
        }

        viewModelScope.launch {
            // A stored token means a previous sign-in, so the cached user JSON is shown before any
            // network call.
            val existingToken = repository.tokenStore.read()
            if (existingToken != null) {
                // Unreadable cached JSON gives null through runCatching, and the user stays unset.
                runCatching { repository.tokenStore.readUser()?.let { cached -> Gson().fromJson(cached, User::class.java) } }
                    .getOrNull()?.let { cachedUser -> update { copy(user = cachedUser) } }
            }
            val connected = repository.hasInternet()
            update { copy(offline = !connected) }
            // When offline, only a user without a token sees a prompt. A signed-in user keeps the
            // cached profile and sees no message.
            if (connected) refreshFromServer(showLoading = true) else update {
                copy(
                    loading = false,
                    message = if (existingToken == null) "Connect to the internet to sign in or create an account." else null,
                )
            }
            // Runs every 25 s for the ViewModel's lifetime. It refreshes quietly only while online
            // and signed in.
            while (true) {
                delay(25_000)
                val online = repository.hasInternet()
                update { copy(offline = !online) }
                if (online && repository.tokenStore.read() != null) refreshQuietly()
            }
        }
    }

    /**
     * The branches are checked in order. A message from error() (an IllegalStateException, such as
     * "Audio track unavailable.") is shown as is. Next, being offline overrides any other text.
     * Then any message containing "401" asks the user to sign in again. Otherwise the raw message
     * or a generic sentence is shown. For example, an IOException while offline gives the
     * connection text.
     */
    private fun readableError(error: Throwable): String =
        when {
            error is IllegalStateException && error.message != null -> error.message!!
            !repository.hasInternet() -> "An internet connection is required for this action."
            error.message?.contains("401") == true ->
                "Your sign-in needs refreshing. Connect to the internet and sign in again."
            else -> error.message ?: "Something went wrong. Please try again."
        }

    fun authenticate(name: String, phone: String, email: String, password: String, register: Boolean) = viewModelScope.launch {
        if (!repository.hasInternet()) {
            update { copy(error = "An internet connection is required to sign in or create an account.") }
            return@launch
        }
        update { copy(submitting = true, error = null) }
        runCatching {
            // Name and phone are sent only when registering; login sends null for both. The email
            // is trimmed but the password is not.
            val payload = AuthPayload(
                fullName = if (register) name else null,
                phone = if (register) phone else null,
                email = email.trim(),
                password = password,
            )
            if (register) repository.api.register(payload) else repository.api.login(payload)
        }.onSuccess { response ->
            if (response.user != null && !response.token.isNullOrBlank()) {
                // The token and user are stored before the state changes, so the start-up restore
                // in init can find them next launch.
                repository.tokenStore.save(response.token)
                repository.tokenStore.saveUser(Gson().toJson(response.user))
                update {
                    copy(
                        submitting = false,
                        user = response.user,
                        authOpen = false,
                        error = null,
                        message = if (register) "Your account is ready." else "You are signed in.",
                    )
                }
                registerFcmDevice()
                refreshFromServer(showLoading = false)
            } else {
                update { copy(error = response.error ?: "Sign in could not be completed.") }
            }
        }.onFailure { failure ->
            update { copy(submitting = false, error = readableError(failure)) }
        }
        // Runs after every branch, so submitting always ends false.
        update { copy(submitting = false) }
    }

    /**
     * Does nothing when Firebase has not been initialised. The messaging token arrives
     * asynchronously and is then registered on the IO dispatcher; registration failures are
     * ignored.
     */
    private fun registerFcmDevice() {
        if (FirebaseApp.getApps(getApplication()).isEmpty()) return
        FirebaseMessaging.getInstance().token.addOnSuccessListener { token ->
            viewModelScope.launch(Dispatchers.IO) { registerFcmDeviceToken(token) }
        }
    }

    fun signOut() = viewModelScope.launch {
        val token = repository.tokenStore.read()
        // With no stored token there is nothing to revoke, so only the local user and screen are
        // reset.
        if (token.isNullOrBlank()) {
            update { copy(user = null, screen = AppScreen.HOME) }
            return@launch
        }

        update { copy(submitting = true) }
        var serverRevoked = false
        if (repository.hasInternet()) {
            if (FirebaseApp.getApps(getApplication()).isNotEmpty()) {
                runCatching {
                    // Tasks.await blocks until the token arrives, hence the IO dispatcher. Any
                    // failure in removing the device is ignored, and sign-out continues.
                    val fcmToken = withContext(Dispatchers.IO) { fetchDeviceToken() }
                    if (!fcmToken.isNullOrBlank()) {
                        repository.api.removeDevice(DevicePayload(fcmToken))
                    }
                }
            }
        }
        // serverRevoked is true only when the logout call returns without throwing.
        if (repository.hasInternet()) serverRevoked = runCatching { repository.api.logout() }.isSuccess

        // The token is handed on only when the server has not revoked it.
        repository.tokenStore.clearForLogout(if (serverRevoked) null else token)
        // Pauses whichever player is active, so audio stops once the user is signed out.
        player.pause()
        update {
            copy(
                user = null,
                selectedBook = null,
                chapters = emptyList(),
                submitting = false,
                screen = AppScreen.HOME,
                message = "You have signed out.",
            )
        }
        if (!serverRevoked) {
            // Retries revocation with WorkManager once a network is available. KEEP means an
            // already queued request with this name stays, and the new one is dropped.
            val revokeWork = OneTimeWorkRequest.Builder(PendingLogoutWorker::class.java)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build()
                )
                .build()
            WorkManager.getInstance(getApplication()).enqueueUniqueWork(
                "books-pending-logout",
                ExistingWorkPolicy.KEEP,
                revokeWork,
            )
        }
    }

    /**
     * Runs in order: session, books, covers, then notifications (only when the session returns a
     * user). The first failure skips the remaining steps and becomes the error. loading is reset
     * in every case. A session without a user leaves the state's current user unchanged.
     */
    suspend fun refreshFromServer(showLoading: Boolean) {
        if (!repository.hasInternet()) {
            update { copy(loading = false, offline = true) }
            return
        }
        update { copy(loading = showLoading, offline = false, error = null) }
        val shellRefresh = runCatching {
            val session = repository.api.session()
            session.user?.let {
                repository.tokenStore.saveUser(Gson().toJson(it))
                update { copy(user = it) }
            }
            repository.refreshBooks()
            // Cover caching is launched separately and is not awaited, so it continues after this
            // function returns.
            viewModelScope.launch(Dispatchers.IO) { repository.cacheBookCovers() }
            if (session.user != null) repository.refreshNotifications()
        }
        shellRefresh.onFailure { update { copy(error = readableError(it)) } }
        update { copy(loading = false) }
    }

    /**
     * Same refresh without the session call or any loading, error or offline state. Every failure
     * is discarded.
     */
    private suspend fun refreshQuietly() {
        runCatching {
            repository.refreshBooks()
            viewModelScope.launch(Dispatchers.IO) { repository.cacheBookCovers() }
            if (repository.tokenStore.read() != null) repository.refreshNotifications()
        }
    }

    fun refreshAccount() = viewModelScope.launch {
        if (!repository.hasInternet()) {
            update { copy(message = "Connect to the internet to refresh your account.") }
            return@launch
        }
        update { copy(submitting = true) }
        refreshFromServer(showLoading = false)
        // Inside copy, error and message are the current state's fields. The success text replaces
        // message only when no error was set.
        update { copy(submitting = false, message = if (error == null) "Your account and library are up to date." else message) }
    }
    fun openPdf(book: BookEntity) = openPdfCoroutine(book)
    fun openAudio(book: BookEntity) = openAudioCoroutine(book)

    private fun openPdfCoroutine(book: BookEntity) = viewModelScope.launch {
        // Without access, the access-denied dialog opens for the pdf format and nothing is
        // downloaded.
        if (!book.hasAccess) {
            update { copy(selectedBook = book, accessDeniedFormat = "pdf", showAccessDenied = true) }
            return@launch
        }
        update { copy(loading = true, error = null, selectedBook = book) }
        // ensurePdf returns a local file. The reader then opens it at page 0.
        runCatching { repository.ensurePdf(book) }
            .onSuccess { file -> update { copy(loading = false, pdfPath = file.absolutePath, page = 0, screen = AppScreen.READER) } }
            .onFailure { failure -> update { copy(loading = false, error = readableError(failure)) } }
    }

    private fun openAudioCoroutine(book: BookEntity) = viewModelScope.launch { openAudioChapters(book) }

    private suspend fun registerFcmDeviceToken(token: String) {
        runCatching { repository.api.registerDevice(DevicePayload(token)) }
    }

    private fun fetchDeviceToken(): String? = Tasks.await(FirebaseMessaging.getInstance().token)

    /**
     * Copies the content URI into a cache temp file for upload. A null input stream raises
     * IllegalStateException, which readableError shows as is.
     */
    private fun copyReceiptToTempFile(context: Context, uri: Uri): File {
        val file = File.createTempFile("receipt-", ".jpg", context.cacheDir)
        context.contentResolver.openInputStream(uri)?.use { input -> file.outputStream().use { input.copyTo(it) } }
            ?: error("The receipt could not be read.")
        return file
    }

    /**
     * Deletes only the files. The stored paths are cleared by removeChapterDownload afterwards.
     */
    private fun deleteDownloadedFiles(segments: List<AudioSegmentEntity>) =
        segments.forEach { segment -> segment.localPath?.let { File(it).delete() } }

    fun downloadChapter(chapterId: Long) = viewModelScope.launch {
        val chapter = _state.value.chapters.firstOrNull { it.id == chapterId } ?: return@launch
        if (!activeAudioDownloads.add(chapterId)) return@launch
        update { copy(downloadingChapters = downloadingChapters + chapterId, error = null) }
        runCatching {
            val segments = dao.segments(chapterId)
            if (segments.isEmpty()) error("This chapter does not have audio tracks yet.")
            // Segments download one by one. A failure stops at that segment and leaves the earlier
            // files in place, and the chapter is marked downloaded only if every segment succeeds.
            segments.forEach { repository.ensureAudio(it) }
        }.onSuccess {
            update {
                copy(
                    message = "${chapter.title} is ready to listen offline.",
                    downloadedChapters = downloadedChapters + chapterId,
                )
            }
        }.onFailure { failure -> update { copy(error = readableError(failure)) } }
        // Runs after success or failure, so the id always leaves both the state set and
        // activeAudioDownloads.
        update { copy(downloadingChapters = downloadingChapters - chapterId) }
        activeAudioDownloads.remove(chapterId)
    }

    fun removeChapterDownload(chapterId: Long) = viewModelScope.launch {
        // Playback stops only when the removed chapter is the one selected, so the player does not
        // keep files that are being deleted.
        if (_state.value.chapters.getOrNull(_state.value.selectedChapter)?.id == chapterId) {
            player.pause()
            player.stop()
        }
        val segments = dao.segments(chapterId)
        withContext(Dispatchers.IO) { deleteDownloadedFiles(segments) }
        dao.clearChapterAudioPaths(chapterId)
        update {
            copy(
                downloadedChapters = downloadedChapters - chapterId,
                message = "Downloaded audio removed from this device.",
            )
        }
    }
    fun playSegment(chapterIndex: Int, segmentIndex: Int = 0) = viewModelScope.launch {
        // Invalid chapter or segment indexes do nothing. The segment is taken from the state's
        // chapter, but it is found by id in dao.segments, and those rows become the playlist.
        val chapter = _state.value.chapters.getOrNull(chapterIndex) ?: return@launch
        val selected = chapter.segments.getOrNull(segmentIndex) ?: return@launch
        // Resets position and duration so the UI does not show the previous item's times.
        update { copy(selectedChapter = chapterIndex, error = null, submitting = false, position = 0, duration = 0) }
        runCatching {
            val segments = dao.segments(chapter.id)
            val start = segments.indexOfFirst { it.id == selected.id }
            if (start < 0) error("Audio track unavailable.")
            // Offline playback needs every segment in the chapter to have an existing local file,
            // not just the selected one.
            if (!repository.hasInternet() && segments.any { it.localPath == null || !File(it.localPath).isFile }) {
                error("Connect to the internet or download this chapter before listening offline.")
            }
            segments to start
        }.onSuccess { (segments, start) ->
            player.setMediaItems(
                segments.map { segment ->
                    val localFile = segment.localPath?.let(::File)
                        ?.takeIf { it.isFile && it.length() > 0L }
                    // Absolute http(s) URLs pass through unchanged. Relative ones are joined to
                    // SITE_URL with exactly one slash, so "/media/a.mp3" and "media/a.mp3" both
                    // become SITE_URL without its trailing slash plus "/media/a.mp3".
                    val remote = segment.remoteUrl.let { url ->
                        if (url.startsWith("https://") || url.startsWith("http://")) url else SITE_URL.trimEnd('/') + "/" + url.trimStart('/')
                    }
                    // The media id is the segment id as text. playPrevious and playNext match rows
                    // against it.
                    MediaItem.Builder()
                        .setMediaId(segment.id.toString())
                        .setUri(localFile?.let(Uri::fromFile) ?: Uri.parse(remote))
                        .setMediaMetadata(
                            MediaMetadata.Builder()
                                .setTitle(chapter.title)
                                .setArtist("Dr. Alex Morgan")
                                .setAlbumTitle(_state.value.selectedBook?.title)
                                .build(),
                        )
                        .build()
                },
                start,
                0L,
            )
            player.prepare()
            player.play()
            // Downloads the whole chapter while it plays. If a download of it is already running,
            // downloadChapter returns at once.
            downloadChapter(chapter.id)
        }.onFailure { failure -> update { copy(submitting = false, error = readableError(failure)) } }
    }

    fun toggleAudio() = if (player.isPlaying) player.pause() else player.play()
    fun seekAudio(position: Long) = player.seekTo(position)
    /**
     * Stores a snapshot of position and duration; refreshEveryFewSeconds calls this every second.
     */
    fun currentAudioPosition() = update {
        copy(position = player.currentPosition.coerceAtLeast(0), duration = player.duration.coerceAtLeast(0))
    }

    fun loadNotifications() = viewModelScope.launch {
        if (!repository.hasInternet()) return@launch
        // Does nothing when offline, and failures are ignored.
        runCatching { repository.refreshNotifications() }
    }
    fun markNotificationRead(id: Long) = viewModelScope.launch {
        // The local row changes first, so the UI updates even offline. The server call is made
        // only when online, its failures are ignored, and nothing retries it.
        dao.markRead(id)
        if (!repository.hasInternet()) return@launch
        runCatching { repository.api.markRead(id) }
    }
    fun deleteNotification(id: Long) = viewModelScope.launch {
        // Hidden locally first. The server delete is sent only when online, and its failures are
        // ignored.
        dao.hideNotification(id)
        if (!repository.hasInternet()) return@launch
        runCatching { repository.api.deleteNotification(id) }
    }

    fun submitPayment(book: BookEntity, edition: String, uri: Uri) = viewModelScope.launch {
        if (!repository.hasInternet()) {
            update { copy(error = "An internet connection is required to submit payment.") }
            return@launch
        }
        update { copy(submitting = true, error = null) }
        runCatching {
            val temporaryFile = withContext(Dispatchers.IO) { copyReceiptToTempFile(getApplication(), uri) }
            // Always sent as image/jpeg in a part named "receipt", whatever the source file's
            // type.
            val requestFile = temporaryFile.asRequestBody("image/jpeg".toMediaTypeOrNull())
            val receipt = MultipartBody.Part.createFormData("receipt", temporaryFile.name, requestFile)
            try {
                repository.api.submitPayment(book.id.toString().toRequestBody(), edition.toRequestBody(), receipt)
            } finally {
                // The temp file is deleted whether the upload succeeds or throws.
                temporaryFile.delete()
            }
        }.onSuccess { response ->
            update { copy(message = response.message ?: "Your receipt was submitted for review.", paymentOpen = false, selectedBook = null) }
        }.onFailure { failure -> update { copy(error = readableError(failure)) } }
        update { copy(submitting = false) }
    }

    /**
     * Each call starts another endless loop. Every second it refreshes position while playing, or
     * while paused partway through an item.
     */
    fun refreshEveryFewSeconds() = viewModelScope.launch {
        while (true) {
            delay(1_000)
            if (player.isPlaying || player.currentPosition > 0) currentAudioPosition()
        }
    }

    fun playPrevious() = viewModelScope.launch {
        val chapterIndex = _state.value.selectedChapter
        val chapter = _state.value.chapters.getOrNull(chapterIndex) ?: return@launch
        // Finds the current item's index among the chapter's rows by media id. When there is no
        // match, -1 sends the call to the previous chapter.
        val segment = dao.segments(chapter.id).indexOfFirst { player.currentMediaItem?.mediaId == it.id.toString() }
        // At the first segment, the previous chapter is started at its first segment, not its
        // last.
        if (segment - 1 >= 0) playSegment(chapterIndex, segment - 1)
        else if (chapterIndex > 0) playSegment(chapterIndex - 1)
    }

    fun playNext() = viewModelScope.launch {
        val chapterIndex = _state.value.selectedChapter
        val chapter = _state.value.chapters.getOrNull(chapterIndex) ?: return@launch
        val rows = dao.segments(chapter.id)
        // When there is no match, the index is -1, so the first branch fails and the next chapter
        // starts. After the last segment of the last chapter, nothing happens.
        val segment = rows.indexOfFirst { player.currentMediaItem?.mediaId == it.id.toString() }
        if (segment >= 0 && segment + 1 < rows.size) playSegment(chapterIndex, segment + 1)
        else if (chapterIndex + 1 < _state.value.chapters.size) playSegment(chapterIndex + 1)
    }

    override fun onCleared() {
        fallbackPlayer.release()
        // releaseFuture also releases the controller if it has already connected.
        if (::controllerFuture.isInitialized) MediaController.releaseFuture(controllerFuture)
        super.onCleared()
    }
}
