/*
 * Base class for the Robolectric server and device tests. Before each test it builds a fresh
 * activity and hands it and its application to UTSAndroid; after each test it stops the module's
 * server. Between those steps, subclasses register routes, start the server on port and send it
 * real HTTP requests with fetch, building route callbacks with callback or answer and JSON values
 * with json.
 */
package uts.sdk.modules.wrsUtsHttpserver

import android.app.Activity
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.URL
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric

/** Plays the host: hands the runtime stand-in the app and an activity, and talks HTTP to the server. */
abstract class HostTest {
    /**
     * Status code, Content-Type, every response header by name, and the body read as text; fetch
     * fills it from one HttpURLConnection.
     */
    class Reply(val code: Int, val type: String?, val headers: kotlin.collections.Map<String?, List<String>>, val body: String)

    lateinit var activity: Activity
    /**
     * Binding port 0 makes the system pick a free port, which is read and released at once so the
     * server can bind it.
     */
    val port = ServerSocket(0).use { it.localPort }

    @Before
    fun handInHost() {
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        UTSAndroid.setUp(activity.application, activity)
    }

    @After
    fun stopServer() {
        // Stopping after every test lets the next test start the module's server again on its own
        // port; null means there is no callback to call.
        HttpServerStopByJs(null)
    }

    /**
     * Wraps a Kotlin lambda as a UTSCallback that gets the raw arguments and always returns null.
     */
    fun callback(body: (Array<out Any?>) -> Unit) = object : UTSCallback() {
        override fun invoke(vararg args: Any?): Any? {
            body(args)
            return null
        }
    }

    fun json(vararg pairs: Pair<String, Any?>) = UTSJSONObject().apply { pairs.forEach { (key, value) -> set(key, value) } }

    /** Answers every request of the route with the reply that [reply] builds from the request object. */
    fun answer(reply: (UTSJSONObject) -> UTSJSONObject) = callback { args ->
        val request = args[0] as UTSJSONObject
        HttpServerSendResponseByJs(request["requestID"] as String, reply(request))
    }

    fun fetch(path: String, method: String = "GET", contentType: String? = null, body: ByteArray? = null): Reply {
        val connection = URL("http://127.0.0.1:$port$path").openConnection() as HttpURLConnection
        connection.requestMethod = method
        // A ten-second read timeout makes a request that gets no reply fail the test instead of
        // hanging it.
        connection.readTimeout = 10000
        if (body != null) {
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", contentType)
            connection.outputStream.use { it.write(body) }
        }
        // For codes 400 and above HttpURLConnection throws from inputStream, so the body is read
        // from errorStream; that can be null, and the body is then an empty string.
        val stream = if (connection.responseCode >= 400) connection.errorStream else connection.inputStream
        val text = stream?.use { String(it.readBytes()) } ?: ""
        return Reply(connection.responseCode, connection.contentType, connection.headerFields, text)
    }
}
