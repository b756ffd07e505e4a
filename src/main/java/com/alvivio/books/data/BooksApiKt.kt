package com.alvivio.books.data

/**
 * Must end in a slash: Retrofit resolves relative paths like books.php against it.
 */
const val API_URL = "https://books.author.example/api/"
const val SITE_URL = "https://books.author.example/"
