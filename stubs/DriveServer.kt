// Stand-in for Google Drive's server, which can't be reached from here: a small HTTP server on
// loopback that keeps uploaded files in memory and serves the requests DriveClient makes (a
// multipart upload, a listing of a space, a file's metadata and its content). The app is pointed
// at it through the system property drive.rootUrl, set to url.
package stubs

import com.google.gson.Gson
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.zip.GZIPInputStream

class DriveServer : AutoCloseable {
    private class StoredFile(val id: String, val name: String, val parents: List<String>, val content: ByteArray)

    private val files = ArrayList<StoredFile>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val url: String
        get() = "http://127.0.0.1:${server.address.port}/"

    init {
        server.createContext("/") { exchange -> exchange.use { handle(it) } }
        server.start()
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path.removePrefix("/download")
        val query = exchange.requestURI.query.orEmpty().split("&").associate { it.substringBefore("=") to it.substringAfter("=") }
        // Any Bearer token is accepted, while real Drive rejects tokens it did not issue.
        if (exchange.requestHeaders.getFirst("Authorization")?.startsWith("Bearer ") != true) {
            return reply(exchange, 401, error("Login Required"))
        }
        when {
            exchange.requestMethod == "POST" && path == "/upload/drive/v3/files" -> {
                val boundary = exchange.requestHeaders.getFirst("Content-Type").substringAfter("boundary=")
                val gzipped = exchange.requestHeaders.getFirst("Content-Encoding") == "gzip"
                val body = if (gzipped) GZIPInputStream(exchange.requestBody) else exchange.requestBody
                val parts = String(body.readBytes(), Charsets.ISO_8859_1).split("--$boundary")
                val (metadata, media) = parts.subList(1, 3).map { it.substringAfter("\r\n\r\n").removeSuffix("\r\n") }
                val json = JsonParser.parseString(metadata).asJsonObject
                val parents = json.getAsJsonArray("parents")?.map { it.asString }.orEmpty()
                val file = StoredFile("file${files.size + 1}", json["name"].asString, parents, media.toByteArray(Charsets.ISO_8859_1))
                files.add(file)
                reply(exchange, 200, describe(file))
            }
            path == "/drive/v3/files" -> {
                val listed = files.filter { query["spaces"] == null || query["spaces"] in it.parents }
                // Ignores the field named and reverses upload order, while Drive sorts by that
                // field. For uploads made one after another, both put the last upload first.
                val ordered = if (query["orderBy"].orEmpty().endsWith(" desc")) listed.reversed() else listed
                reply(exchange, 200, mapOf("files" to ordered.map { describe(it) }))
            }
            path.startsWith("/drive/v3/files/") -> {
                val file = files.find { it.id == path.substringAfterLast("/") }
                    ?: return reply(exchange, 404, error("File not found"))
                // Only alt=media is told apart, and fields and other parameters are ignored.
                // Metadata therefore always holds just kind, id and name, while Drive honours
                // fields.
                if (query["alt"] == "media") reply(exchange, 200, file.content) else reply(exchange, 200, describe(file))
            }
            else -> reply(exchange, 404, error("Not found"))
        }
    }

    private fun describe(file: StoredFile) = mapOf("kind" to "drive#file", "id" to file.id, "name" to file.name)

    private fun error(message: String) = mapOf("error" to mapOf("message" to message))

    private fun reply(exchange: HttpExchange, status: Int, body: Any) {
        val bytes = if (body is ByteArray) body else Gson().toJson(body).toByteArray()
        exchange.responseHeaders.add("Content-Type", if (body is ByteArray) "application/octet-stream" else "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    override fun close() = server.stop(0)
}
