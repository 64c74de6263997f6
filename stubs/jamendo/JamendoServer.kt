// A stand-in for the Jamendo API v3.0 (not reachable here) on 127.0.0.1: its tracks search matches the
// word in catalogue.json's names, artists and albums, ignoring case; every image is cover.png.
package jamendo

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder

class JamendoServer : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val address get() = "http://127.0.0.1:${server.address.port}/"

    init {
        server.createContext("/tracks/") { exchange ->
            val search = URLDecoder.decode(exchange.requestURI.rawQuery.substringAfter("search=").substringBefore("&"), "UTF-8")
            val catalogue = JSONArray(File("stubs/jamendo/catalogue.json").readText().replace("{base}", address))
            val results = JSONArray((0 until catalogue.length()).map { catalogue.getJSONObject(it) }.filter { track ->
                listOf("name", "artist_name", "album_name").any { track.getString(it).contains(search, true) }
            })
            send(exchange, JSONObject().put("results", results).toString().toByteArray())
        }
        server.createContext("/images/") { send(it, File("stubs/jamendo/cover.png").readBytes()) }
        server.start()
    }

    private fun send(exchange: HttpExchange, body: ByteArray) {
        exchange.sendResponseHeaders(200, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }

    override fun close() = server.stop(0)
}
