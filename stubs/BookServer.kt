/*
 * Stand-in for the book shop's PHP server (API_URL, SITE_URL), which can't be had here: a small
 * working replacement on 127.0.0.1 that keeps accounts, books, audio chapters, devices,
 * notifications and payments in memory and computes every answer from the request, as BooksApi and
 * the data classes read it. Approving a payment is this replacement's own call (approve), made by
 * tests and tries alone; until then nobody owns an edition.
 */
package stubs

import com.google.gson.FieldNamingPolicy
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import javax.imageio.ImageIO
import okhttp3.MultipartReader
import okio.buffer
import okio.source

/**
 * Runs an HTTP server on the loopback address; start with the default port 0 lets the system pick
 * a free port, which is then read back into port and url. Each exchange runs handle while holding
 * this object's lock, so requests are served one at a time. handle routes on path, query action
 * and method, and maps the bearer token to a user id through tokens; without one, the book list
 * and book details still answer but with their access flags at 0. A file download takes two steps:
 * an API call stores the token the client sends, then download.php serves the file once, only to
 * the same user, and drops the token. approve throws if no payment has the given id.
 */
class BookServer {
    data class Account(val id: Long, val fullName: String?, val phone: String?, val email: String, val password: String)
    data class StoredBook(val id: Long, val title: String, val description: String, val priceTzs: Double, val audioPriceTzs: Double?)
    data class Segment(val id: Long, val segmentNumber: Int, val url: String)
    data class Chapter(val id: Long, val bookId: Long, val chapterNumber: Int, val title: String, val segments: List<Segment>)
    data class StoredNotification(val id: Long, val userId: Long, val title: String, val message: String, var isRead: Int = 0, var deleted: Boolean = false, val createdAt: String = java.time.Instant.now().toString())
    data class Payment(val id: Long, val userId: Long, val bookId: Long, val productType: String, val receipt: ByteArray, var approved: Boolean = false)
    data class Download(val userId: Long, val file: String)

    private val gson = GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create()
    private var http: HttpServer? = null
    private var ids = 100L
    var port = 0
        private set
    val url get() = "http://127.0.0.1:$port/"

    val accounts = CopyOnWriteArrayList<Account>()
    val tokens = mutableMapOf<String, Long>()
    val devices = mutableMapOf<Long, MutableSet<String>>()
    val notifications = CopyOnWriteArrayList<StoredNotification>()
    val payments = CopyOnWriteArrayList<Payment>()
    /** userId to "bookId:pdf" or "bookId:audio" */
    private val purchases = mutableSetOf<Pair<Long, String>>()
    private val downloads = mutableMapOf<String, Download>()
    /** Every request as "METHOD path?query bearer-or-none", for a look at what the app sent. */
    val requests = CopyOnWriteArrayList<String>()

    val books = listOf(
        StoredBook(1, "The River Keeper", "A ferryman's year on the great river.", 15000.0, null),
        StoredBook(2, "Songs of the Coast", "Stories from the Swahili coast, in print and read aloud.", 20000.0, 12000.0),
        StoredBook(3, "Counting Stars", "A first book of astronomy.", 9000.0, null),
    )
    val chapters = listOf(1, 2).map { number ->
        Chapter(20L + number, 2, number, "Chapter $number", listOf(1, 2).map { part ->
            Segment(200L + number * 10 + part, part, "audio/${200 + number * 10 + part}.mp3")
        })
    }

    @Synchronized fun start(onPort: Int = port) {
        http = HttpServer.create(InetSocketAddress("127.0.0.1", onPort), 0).apply {
            createContext("/") { exchange -> exchange.use { synchronized(this@BookServer) { handle(it) } } }
            start()
        }
        port = http!!.address.port
    }

    fun stop() = http?.stop(0)

    @Synchronized fun approve(paymentId: Long) {
        val payment = payments.first { it.id == paymentId }
        payment.approved = true
        purchases += payment.userId to "${payment.bookId}:${payment.productType}"
    }

    private fun owns(userId: Long?, bookId: Long, type: String) = userId != null && (userId to "$bookId:$type") in purchases

    private fun bookJson(book: StoredBook, userId: Long?) = mapOf(
        "id" to book.id, "title" to book.title, "description" to book.description,
        "price_tzs" to book.priceTzs, "audio_price_tzs" to book.audioPriceTzs, "cover_url" to "covers/${book.id}.png",
        "has_access" to if (owns(userId, book.id, "pdf")) 1 else 0,
        "has_audio_access" to if (owns(userId, book.id, "audio")) 1 else 0,
        "has_audio" to if (chapters.any { it.bookId == book.id }) 1 else 0,
        "pdf_url" to "pdf/${book.id}.pdf",
    )

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path.removePrefix("/")
        val query = exchange.requestURI.rawQuery.orEmpty().split("&").filter { "=" in it }
            .associate { it.substringBefore("=") to java.net.URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        val bearer = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val userId = tokens[bearer]
        val method = exchange.requestMethod
        requests += "$method /$path?${exchange.requestURI.rawQuery.orEmpty()} ${bearer ?: "none"}"
        val body = exchange.requestBody.readBytes()
        fun json(): JsonObject = JsonParser.parseString(body.decodeToString().ifBlank { "{}" }).asJsonObject
        fun reply(status: Int, answer: Any) = send(exchange, status, gson.toJson(answer).toByteArray(), "application/json")
        fun error(status: Int, message: String) = reply(status, mapOf("error" to message))
        val signedIn = userId != null
        when {
            path == "api/auth.php" && query["action"] in setOf("register", "login") -> {
                // Refused sign-ins answer 200 with the error that the app shows.
                val payload = json()
                val email = payload["email"]?.asString?.trim().orEmpty()
                val password = payload["password"]?.asString.orEmpty()
                val account = accounts.firstOrNull { it.email.equals(email, true) }
                when {
                    email.isEmpty() || password.isEmpty() -> error(200, "Email and password are required.")
                    query["action"] == "login" ->
                        if (account?.password == password) signIn(account, ::reply) else error(200, "Incorrect email or password.")
                    account != null -> error(200, "An account with this email already exists.")
                    else -> {
                        val created = Account(++ids, payload["full_name"]?.asString, payload["phone"]?.asString, email, password)
                        accounts += created
                        notifications += StoredNotification(++ids, created.id, "Welcome", "Your account is ready. Browse the shop to find your next book.")
                        notifications += StoredNotification(++ids, created.id, "New audiobook", "Songs of the Coast can now be heard as well as read.")
                        signIn(created, ::reply)
                    }
                }
            }
            path == "api/auth.php" && query["action"] == "logout" ->
                if (!signedIn) error(401, "Not signed in.") else reply(200, mapOf("message" to "Signed out.").also { tokens.remove(bearer) })
            path == "api/auth.php" -> reply(200, mapOf("user" to accounts.firstOrNull { it.id == userId }?.let(::userJson)))
            path == "api/books.php" && query["action"] == "download" -> {
                val book = books.firstOrNull { it.id == query["id"]?.toLongOrNull() }
                if (book == null || !owns(userId, book.id, "pdf")) error(403, "You do not have access to this eBook.")
                else intent(query["token"], Download(userId!!, "pdf/${book.id}.pdf"), ::reply, ::error)
            }
            path == "api/books.php" && query["id"] != null ->
                books.firstOrNull { it.id == query["id"]?.toLongOrNull() }?.let { reply(200, mapOf("book" to bookJson(it, userId))) }
                    ?: error(404, "Book not found.")
            path == "api/books.php" -> reply(200, mapOf("books" to books.map { bookJson(it, userId) }))
            path == "api/audio.php" && query["action"] == "download" -> {
                val segment = chapters.flatMap { chapter -> chapter.segments.map { chapter to it } }
                    .firstOrNull { it.second.id == query["segment_id"]?.toLongOrNull() }
                if (segment == null || !owns(userId, segment.first.bookId, "audio")) error(403, "You do not have access to this audiobook.")
                else intent(query["token"], Download(userId!!, segment.second.url), ::reply, ::error)
            }
            path == "api/audio.php" -> {
                val bookId = query["book_id"]?.toLongOrNull() ?: 0
                if (!owns(userId, bookId, "audio")) error(403, "You do not have access to this audiobook.")
                else reply(200, mapOf("chapters" to chapters.filter { it.bookId == bookId }.map { chapter ->
                    mapOf("id" to chapter.id, "chapter_number" to chapter.chapterNumber, "title" to chapter.title,
                        "segment_count" to chapter.segments.size, "segments" to chapter.segments)
                }))
            }
            !signedIn && path.startsWith("api/") -> error(401, "Sign in first.")
            path == "api/devices.php" -> {
                val token = json()["fcm_token"]?.asString ?: return error(422, "fcm_token is required.")
                val userDevices = devices.getOrPut(userId!!) { mutableSetOf() }
                if (method == "DELETE") userDevices.remove(token) else userDevices.add(token)
                reply(200, mapOf("message" to if (method == "DELETE") "Device removed." else "Device registered."))
            }
            path == "api/notifications.php" && method == "GET" -> reply(200, mapOf("notifications" to
                notifications.filter { it.userId == userId && !it.deleted }.map {
                    mapOf("id" to it.id, "title" to it.title, "message" to it.message, "is_read" to it.isRead, "created_at" to it.createdAt)
                }))
            path == "api/notifications.php" -> {
                val notification = notifications.firstOrNull { it.userId == userId && it.id == query["id"]?.toLongOrNull() }
                    ?: return error(404, "Notification not found.")
                if (method == "DELETE") notification.deleted = true else notification.isRead = 1
                reply(200, mapOf("message" to "Notification updated."))
            }
            path == "api/payments.php" -> {
                val boundary = exchange.requestHeaders.getFirst("Content-Type")?.substringAfter("boundary=", "")
                    ?: return error(422, "A multipart form is required.")
                val parts = mutableMapOf<String, ByteArray>()
                MultipartReader(body.inputStream().source().buffer(), boundary).use { reader ->
                    generateSequence { reader.nextPart() }.forEach { part ->
                        val name = part.headers["Content-Disposition"]?.substringAfter("name=\"")?.substringBefore("\"")
                        if (name != null) parts[name] = part.body.readByteArray()
                    }
                }
                val bookId = parts["book_id"]?.decodeToString()?.toLongOrNull()
                val type = parts["product_type"]?.decodeToString()
                val receipt = parts["receipt"]
                when {
                    books.none { it.id == bookId } || type !in setOf("pdf", "audio") -> error(422, "Choose a book and an edition.")
                    receipt == null || receipt.isEmpty() -> error(422, "Attach the payment receipt.")
                    else -> {
                        payments += Payment(++ids, userId!!, bookId!!, type!!, receipt)
                        reply(200, mapOf("message" to "Your receipt was received and will be reviewed shortly."))
                    }
                }
            }
            path.startsWith("covers/") -> send(exchange, 200, cover(), "image/png")
            path == "download.php" -> {
                val download = downloads[query["token"]]
                if (download == null || download.userId != userId) error(403, "This download link is not valid.")
                else { downloads.remove(query["token"]); sendFile(exchange, download.file) }
            }
            path.startsWith("pdf/") || path.startsWith("audio/") -> {
                val bookId = path.removePrefix("pdf/").removeSuffix(".pdf").toLongOrNull()
                    ?: chapters.firstOrNull { chapter -> chapter.segments.any { it.url == path } }?.bookId
                if (bookId == null || !owns(userId, bookId, if (path.startsWith("pdf/")) "pdf" else "audio")) error(403, "Sign in with access to this book.")
                else sendFile(exchange, path)
            }
            else -> error(404, "Not found.")
        }
    }

    private fun userJson(account: Account) = mapOf("id" to account.id, "full_name" to account.fullName, "phone" to account.phone, "email" to account.email)

    private fun signIn(account: Account, reply: (Int, Any) -> Unit) {
        val token = UUID.randomUUID().toString()
        tokens[token] = account.id
        reply(200, mapOf("user" to userJson(account), "token" to token))
    }

    private fun intent(token: String?, download: Download, reply: (Int, Any) -> Unit, error: (Int, String) -> Unit) {
        if (token.isNullOrBlank()) return error(422, "A download token is required.")
        downloads[token] = download
        val now = System.currentTimeMillis().toString()
        reply(200, mapOf("url" to "download.php?token=$token", "cached_at" to now, "loaded_at" to now))
    }

    private fun sendFile(exchange: HttpExchange, file: String) =
        if (file.startsWith("pdf/")) send(exchange, 200, pdf(books.first { "pdf/${it.id}.pdf" == file }.title), "application/pdf")
        else send(exchange, 200, mp3(), "audio/mpeg")

    private fun send(exchange: HttpExchange, status: Int, bytes: ByteArray, type: String) {
        exchange.responseHeaders.set("Content-Type", type)
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    companion object {
        /** A one-page PDF that shows the title, with a correct cross-reference table. */
        fun pdf(title: String): ByteArray {
            val text = "BT /F1 18 Tf 30 100 Td ($title) Tj ET"
            val objects = listOf(
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 300 200] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
                "<< /Length ${text.length} >>\nstream\n$text\nendstream",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
            )
            val out = StringBuilder("%PDF-1.4\n")
            val offsets = objects.mapIndexed { index, body -> out.length.also { out.append("${index + 1} 0 obj\n$body\nendobj\n") } }
            val xref = out.length
            out.append("xref\n0 ${objects.size + 1}\n0000000000 65535 f \n")
            offsets.forEach { out.append("%010d 00000 n \n".format(it)) }
            out.append("trailer\n<< /Size ${objects.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
            return out.toString().toByteArray(Charsets.ISO_8859_1)
        }

        /**
         * About a second of silence: 40 MPEG-1 layer III frames (128 kbit/s, 44.1 kHz) of 417 bytes,
         * the first a Xing header whose table of contents makes the file seekable.
         */
        fun mp3(): ByteArray = ByteArray(40 * 417).also { bytes ->
            for (frame in 0 until 40) byteArrayOf(0xFF.toByte(), 0xFB.toByte(), 0x90.toByte(), 0x64).copyInto(bytes, frame * 417)
            val xing = ByteBuffer.wrap(bytes, 36, 152).put("Xing".toByteArray()).putInt(7).putInt(39).putInt(bytes.size)
            for (percent in 0 until 100) xing.put((percent * 256 / 100).toByte())
        }

        fun cover(): ByteArray = ByteArrayOutputStream().also { out ->
            val image = BufferedImage(8, 12, BufferedImage.TYPE_INT_RGB)
            for (x in 0 until 8) for (y in 0 until 12) image.setRGB(x, y, 0x2E6B8A)
            ImageIO.write(image, "png", out)
        }.toByteArray()
    }
}
