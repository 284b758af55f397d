/*
 * Tests the HTTP server end to end. Each test registers routes, starts the server on HostTest's
 * port, sends real requests with fetch and checks the reply and often the request object its route
 * callback received. echo stores each request in received before answering, so a test reads
 * received only after fetch has returned. Servers built directly are stopped in a finally block,
 * because HostTest's cleanup calls only HttpServerStopByJs.
 */
package uts.sdk.modules.wrsUtsHttpserver

import io.dcloud.uts.Map
import io.dcloud.uts.UTSJSONObject
import java.io.File
import java.net.ConnectException
import java.net.Socket
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ServerTest : HostTest() {
    @Volatile var received: UTSJSONObject? = null

    /**
     * Records the request, then answers with what reply builds; by default an empty JSON object,
     * which reaches the client as "{}".
     */
    fun echo(reply: (UTSJSONObject) -> UTSJSONObject = { json("type" to "json", "value" to json()) }) =
        answer { request -> received = request; reply(request) }

    @Test
    fun startReportsRunningThroughClassStyle() {
        // Drives the class-style API on its own instance, so this server is stopped in the finally
        // block.
        val server = UTSHttpServerByJs()
        var started: Any? = null
        server.getByJs("/class", callback { server.sendResponseByJs((it[0] as UTSJSONObject)["requestID"] as String, json()) }, null)
        // The started callback is expected to be called before startByJs returns, with an object
        // argument, as the assertions right after check.
        server.startByJs(port, callback { started = it[0] })
        try {
            assertTrue(started is UTSJSONObject)
            assertTrue(server.isRunningByJs())
            assertEquals("{}", fetch("/class").body)
        } finally {
            server.stopByJs(null)
        }
    }

    @Test
    fun stopClosesThePort() {
        var stopped = false
        HttpServerGetByJs("/stop", echo(), null)
        HttpServerStartByJs(port, null)
        assertEquals(200, fetch("/stop").code)
        // The stopped callback must already have run when HttpServerStopByJs returns, as the next
        // line checks.
        HttpServerStopByJs(callback { stopped = true })
        assertTrue(stopped)
        assertFalse(HttpServerIsRunningByJs())
        var refused = false
        // The port may stay open briefly after stop, so the test tries to connect up to 50 times,
        // 100 ms apart (about five seconds), until the connection is refused.
        for (attempt in 1..50) {
            refused = try { Socket("127.0.0.1", port).close(); false } catch (e: ConnectException) { true }
            if (refused) break
            Thread.sleep(100)
        }
        assertTrue(refused)
    }

    @Test
    fun getRouteHandsTheRequestToTheAppAndRepliesWithItsJson() {
        var added = false
        // The reply echoes the path and the parsed query: a%20b is decoded to "a b" in urlParams,
        // the slash is escaped as \/ in the JSON text, and request["url"] keeps the raw query.
        HttpServerGetByJs("/hello", echo { request ->
            json("type" to "json", "value" to json("path" to request["path"], "urlParams" to request["urlParams"]))
        }, callback { added = true })
        assertTrue(added)
        HttpServerStartByJs(port, null)
        val reply = fetch("/hello?name=a%20b")
        assertEquals(200, reply.code)
        assertEquals("""{"path":"\/hello","urlParams":{"name":"a b"}}""", reply.body)
        val request = received!!
        assertEquals("/hello?name=a%20b", request["url"])
        assertEquals("GET", request["method"])
        @Suppress("UNCHECKED_CAST") val headers = request["headers"] as Map<String, Any>
        assertEquals("127.0.0.1:$port", headers.get("host"))
        // The requestID begins with the route path and an underscore; answers use it to find the
        // pending request.
        assertTrue((request["requestID"] as String).startsWith("/hello_"))
    }

    @Test
    fun repliesByType() {
        // A real file in the files folder, needed for the "file" reply type.
        val file = File(HttpServerGetFilesDirByJs(), "reply.css").apply { parentFile!!.mkdirs(); writeText("a{}") }
        var reply = json()
        HttpServerGetByJs("/reply", echo { reply }, null)
        HttpServerStartByJs(port, null)
        // Sets the reply for the next request and fetches it; every reply adds an X-Extra header,
        // and the test checks that header for every type.
        fun send(vararg pairs: Pair<String, Any?>): Reply {
            reply = json(*pairs, "headers" to json("X-Extra" to "1"))
            return fetch("/reply").also { assertEquals(listOf("1"), it.headers["X-Extra"]) }
        }
        send("type" to "json", "value" to json("a" to listOf(1, 2))).let {
            assertEquals("""{"a":[1,2]}""", it.body)
            assertTrue(it.type!!.startsWith("application/json"))
        }
        send("type" to "html", "value" to "<b>x</b>").let {
            assertEquals("<b>x</b>", it.body)
            assertTrue(it.type!!.startsWith("text/html"))
        }
        assertEquals("plain", send("type" to "text", "value" to "plain").body)
        send("type" to "file", "value" to file.path).let {
            assertEquals("a{}", it.body)
            // For a file reply the content type comes from the .css extension, and the file goes
            // out as an attachment named after the file.
            assertEquals("text/css;charset=utf-8", it.type)
            assertEquals(listOf("attachment;filename=reply.css"), it.headers["Content-Disposition"])
        }
        // An unknown type and a missing type are both expected to fall back to an empty JSON
        // object.
        assertEquals("{}", send("type" to "xml", "value" to "<x/>").body)
        assertEquals("{}", send("value" to "no type").body)
    }

    @Test
    fun postRouteParsesFormAndJsonBodies() {
        HttpServerPostByJs("/echo", echo(), null)
        HttpServerStartByJs(port, null)
        // A form-encoded body becomes a Map with its values decoded, so a%20b arrives as "a b".
        fetch("/echo", "POST", "application/x-www-form-urlencoded", "x=1&y=a%20b".toByteArray())
        @Suppress("UNCHECKED_CAST") val form = received!!["body"] as Map<String, Any>
        assertEquals("1", form.get("x"))
        assertEquals("a b", form.get("y"))
        // A JSON body is parsed into UTSJSONObject and lists, with whole numbers arriving as Int.
        fetch("/echo", "POST", "application/json", """{"k":[1,{"n":"v"}]}""".toByteArray())
        val list = (received!!["body"] as UTSJSONObject)["k"] as List<*>
        assertEquals(1, list[0])
        assertEquals("v", (list[1] as UTSJSONObject)["n"])
    }

    @Test
    fun formDataUploadSavesFilesUnderNewNamesAndKeepsFieldsWhole() {
        val saveDir = HttpServerGetFilesDirByJs() + "/upload/"
        HttpServerPostFormDataByJs("/upload", saveDir, echo(), null)
        HttpServerStartByJs(port, null)
        // All 256 byte values, so the test can show that the saved file is byte for byte the same.
        val bytes = ByteArray(256) { it.toByte() }
        // A plus sign, spaces and a percent sign, followed by about 400,000 characters, check that
        // a text field is neither URL-decoded nor cut short.
        val text = "a+b 100% " + "long".repeat(100000)
        val body = "--B\r\nContent-Disposition: form-data; name=\"f\"; filename=\"my.photo.png\"\r\n\r\n".toByteArray() + bytes +
            "\r\n--B\r\nContent-Disposition: form-data; name=\"n\"\r\n\r\n$text\r\n--B--\r\n".toByteArray()
        assertEquals(200, fetch("/upload", "POST", "multipart/form-data; boundary=B", body).code)
        val parts = received!!["body"] as UTSJSONObject
        val saved = parts["f"] as UTSJSONObject
        assertEquals(true, saved["isFile"])
        assertEquals("my.photo.png", saved["fileName"])
        val path = saved["path"] as String
        // The saved name is 32 hex digits plus the extension after the last dot of the sent name,
        // e.g. my.photo.png is saved as <32 hex>.png.
        assertTrue(path.matches(Regex(Regex.escape(saveDir) + "[0-9a-f]{32}\\.png")))
        assertArrayEquals(bytes, File(path).readBytes())
        val field = parts["n"] as UTSJSONObject
        assertEquals(false, field["isFile"])
        assertTrue(text == field["value"])
    }

    @Test
    fun downloadRouteSendsTheFileAsAnAttachment() {
        val file = File(HttpServerGetFilesDirByJs(), "my report.txt").apply { parentFile!!.mkdirs(); writeText("report") }
        // Uses RealUTSHttpServer directly, with an empty Kotlin lambda as the callback, and stops
        // it in the finally block.
        val server = RealUTSHttpServer()
        server.downloadFile("/download", file.path, {}, null)
        server.start(port, null)
        try {
            val reply = fetch("/download")
            assertEquals("report", reply.body)
            // The space in the file name is sent as + in the Content-Disposition header.
            assertEquals(listOf("attachment;filename=my+report.txt"), reply.headers["Content-Disposition"])
        } finally {
            server.stop(null)
        }
    }
}
