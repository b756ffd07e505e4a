package com.alvivio.books.data

/**
 * Must end in a slash: Retrofit resolves relative paths like books.php against it. The system
 * property books.site.url points both at another server (the replacement in stubs/).
 */
val SITE_URL: String = System.getProperty("books.site.url", "https://books.author.example/")
val API_URL = SITE_URL + "api/"
