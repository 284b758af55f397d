/*
 * Runs the module by hand as a small demo server. main runs JUnit on this class, and its one test
 * builds a Robolectric activity, prints what the device getters report and registers GET, POST,
 * upload, folder and assets routes whose callbacks print every request. It then shows the
 * permission intent, starts the server on the port named on the command line and stops it once
 * standard input gives a line. The port reaches the test through a system property because
 * JUnitCore creates the test instance itself and passes it no arguments.
 */
package uts.sdk.modules.wrsUtsHttpserver

import android.app.Activity
import android.app.AppOpsManager
import io.dcloud.uts.JSON
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import kotlin.system.exitProcess

/**
 * The host's part: hands the runtime stand-in the app and an activity, then calls the module's
 * `...ByJs` functions as an app page would, until a line arrives on standard input.
 */
@RunWith(RobolectricTestRunner::class)
class HostExample {
    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            // Set before runClasses so that Robolectric reads it when it starts up for this class.
            System.setProperty("robolectric.usePreinstrumentedJars", "false")
            // With no argument the server listens on 8080; run reads this property back when it
            // starts the server.
            System.setProperty("example.port", args.firstOrNull() ?: "8080")
            val result = JUnitCore.runClasses(HostExample::class.java)
            result.failures.forEach { println(it.trace) }
            // The exit status is 0 when every test passed and 1 on any failure; failure traces are
            // printed first.
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }

    /**
     * Builds a callback that prints its name and all its arguments as JSON. When answer is given
     * and the first argument is a request object, the callback replies through
     * HttpServerSendResponseByJs with that request's requestID, so routes built without answer
     * print their requests and never answer them.
     */
    private fun printing(name: String, answer: ((UTSJSONObject) -> UTSJSONObject)? = null) = object : UTSCallback() {
        override fun invoke(vararg args: Any?): Any? {
            println("$name: ${JSON.stringify(args.toList())}")
            val request = args.firstOrNull() as? UTSJSONObject
            if (answer != null && request != null) {
                HttpServerSendResponseByJs(request["requestID"] as String, answer(request))
            }
            return null
        }
    }

    /**
     * Builds a UTSJSONObject from pairs in order; a repeated key keeps its last value.
     */
    private fun json(vararg pairs: Pair<String, Any?>) = UTSJSONObject().apply { pairs.forEach { (key, value) -> set(key, value) } }

    @Test
    fun run() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        ShadowEnvironment.addExternalDir("sdcard")
        UTSAndroid.setUp(activity.application, activity)
        val filesDir = HttpServerGetFilesDirByJs()
        println("files folder: $filesDir")
        println("resource folder: ${HttpServerGetResourceDirByJs()}")
        println("IP address: ${HttpServerGetIPAddressByJs()}")
        println("Wi-Fi address: ${HttpServerGetWIFIIPAddressByJs()}")
        println("mobile address: ${HttpServerGetMobileIPAddressByJs()}")
        // Maps the .json extension to application/json for the files that the folder and assets
        // sites serve.
        HttpServerSetCustomConentTypeByJs(json(".json" to "application/json"))

        val headers = json("X-Example" to "hello")
        // The reply is taken from the query when both type and value are given, e.g.
        // /hello?type=text&value=hi answers "hi"; otherwise the whole request object is sent back
        // as JSON. Either way the reply carries the X-Example header.
        HttpServerGetByJs("/hello", printing("GET /hello") { request ->
            @Suppress("UNCHECKED_CAST") val params = request["urlParams"] as io.dcloud.uts.Map<String, Any>
            if (params.get("type") != null && params.get("value") != null) {
                json("type" to params.get("type"), "value" to params.get("value"), "headers" to headers)
            } else {
                json("type" to "json", "value" to request, "headers" to headers)
            }
        }, printing("GET /hello added"))
        HttpServerPostByJs("/echo", printing("POST /echo") { json("type" to "json", "value" to it) }, null)
        // Uploaded files are saved in the upload folder inside the app's files folder.
        HttpServerPostFormDataByJs("/upload", "$filesDir/upload", printing("POST /upload") { json("type" to "json", "value" to it) }, null)
        // The route is a pattern, so every path under /web/ is served from the web folder in the
        // files folder.
        HttpServerAddWebsiteByJs("/web/.*", "$filesDir/web", null)
        HttpServerAddAssetsWebsiteByJs("/assets/.*", "www", null)

        // As on a fresh device: the manage-all-files app op at its default, the permission not granted.
        shadowOf(activity.getSystemService(AppOpsManager::class.java)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
            activity.applicationInfo.uid, activity.packageName, AppOpsManager.MODE_DEFAULT)
        // With the op at its default the module is expected to start the settings screen; if it
        // starts nothing, screen is null and null is printed.
        HttpServerRequestManagerPermissionByJs()
        val screen = shadowOf(activity).nextStartedActivityForResult?.intent
        println("permission screen: ${screen?.action} ${screen?.data}")

        HttpServerStartByJs(System.getProperty("example.port").toInt(), printing("started"))
        println("running: ${HttpServerIsRunningByJs()}")
        // Keeps the server running until a line arrives; at end of input readLine gives null and
        // returns too, so the server stops in both cases.
        readLine()
        HttpServerStopByJs(printing("stopped"))
        println("running: ${HttpServerIsRunningByJs()}")
    }
}
