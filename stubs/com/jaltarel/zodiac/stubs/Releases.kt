/*
 * Stand-in for the releases API that the in-app updater asks, on loopback (the JDK's
 * HttpServer). A folder holds the releases: ROOT/owner/name/TAG/files. releases/latest answers
 * the newest numeric tag (else the last one by name) with its files as assets (name, size,
 * download URLs); the assets' bytes are served; no release answers 404; started with a token,
 * it refuses (401) every request without "Authorization: Bearer TOKEN".
 *
 * Start: java -cp target/test-classes:$(cat target/cp.txt) com.jaltarel.zodiac.stubs.ReleasesKt ROOT PORT [TOKEN]
 * and point the app at it with -Dupdater.api=http://127.0.0.1:PORT
 */
package com.jaltarel.zodiac.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress

class Releases(private val root: File, private val token: String = "", port: Int = 0) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    val url get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { ex -> ex.use { answer(it) } }
        server.start()
    }

    private fun send(ex: HttpExchange, code: Int, body: ByteArray, type: String = "application/json") {
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
        if (body.isNotEmpty()) ex.responseBody.write(body)
    }

    private fun latest(repo: File): File? {
        val tags = repo.listFiles()?.filter { it.isDirectory }.orEmpty()
        return tags.filter { it.name.removePrefix("v").toIntOrNull() != null }
            .maxByOrNull { it.name.removePrefix("v").toInt() } ?: tags.maxByOrNull { it.name }
    }

    private fun answer(ex: HttpExchange) {
        if (token.isNotEmpty() && ex.requestHeaders.getFirst("Authorization") != "Bearer $token")
            return send(ex, 401, """{"message":"Bad credentials"}""".toByteArray())
        val path = ex.requestURI.path.trim('/').split('/')
        // repos/OWNER/NAME/releases/latest
        if (path.size == 5 && path[0] == "repos" && path[3] == "releases" && path[4] == "latest") {
            val tag = latest(File(root, "${path[1]}/${path[2]}"))
                ?: return send(ex, 404, """{"message":"Not Found"}""".toByteArray())
            val assets = JSONArray()
            for (f in tag.listFiles()!!.filter { it.isFile }.sortedBy { it.name }) {
                val at = "${path[1]}/${path[2]}/${tag.name}/${f.name}"
                assets.put(JSONObject().put("name", f.name).put("size", f.length())
                    .put("browser_download_url", "$url/download/$at").put("url", "$url/assets/$at"))
            }
            return send(ex, 200, JSONObject().put("tag_name", tag.name).put("assets", assets).toString().toByteArray())
        }
        // download/… and assets/…: the file's bytes
        if (path.size == 5 && (path[0] == "download" || path[0] == "assets")) {
            val f = File(root, path.drop(1).joinToString("/"))
            if (f.isFile) return send(ex, 200, f.readBytes(), "application/octet-stream")
        }
        send(ex, 404, """{"message":"Not Found"}""".toByteArray())
    }

    override fun close() = server.stop(0)
}

fun main(args: Array<String>) {
    val r = Releases(File(args[0]), args.getOrElse(2) { "" }, args.getOrElse(1) { "8080" }.toInt())
    println("releases of ${args[0]} at ${r.url}")
}
