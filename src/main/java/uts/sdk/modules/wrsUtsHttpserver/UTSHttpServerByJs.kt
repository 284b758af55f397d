/*
 * Gives script callers a ByJs-suffixed twin of each UTSHttpServer member, turning UTSCallback
 * objects into the Kotlin lambdas the base methods expect. Companion properties read through to
 * UTSHttpServer's companion, and so on to RealUTSHttpServer, on each access. The class inherits
 * httpServer, so the ByJs methods and the inherited ones act on the same server. Routes added
 * through either set of methods therefore share one instance.
 */
package uts.sdk.modules.wrsUtsHttpserver

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject
import java.io.IOException
import org.json.JSONException

@Suppress("UNCHECKED_CAST")

open class UTSHttpServerByJs: UTSHttpServer() {

    companion object {
        val resourceDirByJs: String
            get() = UTSHttpServer.resourceDir

        val filesDirByJs: String
            get() = UTSHttpServer.filesDir

        val iPAddressByJs: String
            get() = UTSHttpServer.iPAddress

        val wIFIIPAddressByJs: String
            get() = UTSHttpServer.wIFIIPAddress

        val mobileIPAddressByJs: String
            get() = UTSHttpServer.mobileIPAddress

        fun requestManagerPermissionByJs() {
            UTSHttpServer.requestManagerPermission();
        }
    }

    open fun isRunningByJs(): Boolean {
        return this.isRunning()
    }

    /**
     * The finish wrapper is always a non-null lambda, even when addFinishCallback is null. The
     * base get therefore always receives a callback, and the null check happens only when that
     * callback fires. The request reaches callback1 as an untyped Any.
     */
    open fun getByJs(urlPath: String, callback1: UTSCallback, addFinishCallback: UTSCallback?) {
        this.get(urlPath, { request -> callback1.invoke(request) }, { addFinishCallback?.invoke() })
    }

    open fun postByJs(urlPath: String, callback1: UTSCallback, addFinishCallback: UTSCallback?) {
        this.post(urlPath, { request -> callback1.invoke(request) }, { addFinishCallback?.invoke() })
    }

    open fun postFormDataByJs(urlPath: String, saveDir: String, callback1: UTSCallback, addFinishCallback: UTSCallback?) {
        this.postFormData(urlPath, saveDir, { request -> callback1.invoke(request) }, { addFinishCallback?.invoke() })
    }

    open fun addAssetsWebsiteByJs(urlPath: String, fileDir: String, addFinishCallback: UTSCallback?) {
        this.addAssetsWebsite(urlPath, fileDir, { addFinishCallback?.invoke() })
    }

    open fun addWebsiteByJs(urlPath: String, fileDir: String, addFinishCallback: UTSCallback?) {
        this.addWebsite(urlPath, fileDir, { addFinishCallback?.invoke() })
    }

    open fun startByJs(port: Number, callback1: UTSCallback?) {
        // A null callback1 makes the error get dropped.
        this.start(port, { err -> callback1?.invoke(err) })
    }

    /**
     * Like the route methods, stop always receives a lambda, and that lambda does nothing when
     * callback1 is null.
     */
    open fun stopByJs(callback1: UTSCallback?) {
        this.stop({ callback1?.invoke() })
    }

    @Throws(IOException::class, JSONException::class)
    open fun sendResponseByJs(requestID: String, data: UTSJSONObject) {
        this.sendResponse(requestID, data)
    }

    open fun setCustomConentTypeByJs(params: UTSJSONObject) {
        this.setCustomConentType(params)
    }
}
