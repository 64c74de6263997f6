package com.jalvetec.free.mp3.downloader.app

// Settings, read from system properties at each use
object Config {
    val POPUP_ID: String get() = System.getProperty("ads.popup_id", "")
    val JAMENDO_API: String get() = System.getProperty("jamendo.api", "https://api.jamendo.com/v3.0/")
    val JAMENDO_CLIENT_ID: String get() = System.getProperty("jamendo.client_id", "")
}
