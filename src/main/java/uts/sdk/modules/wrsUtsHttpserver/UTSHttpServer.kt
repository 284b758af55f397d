/*
 * Exposes an HTTP server API in which every instance method forwards its arguments unchanged to
 * the RealUTSHttpServer held in httpServer. The companion's paths, addresses and permission
 * request forward to functions called on RealUTSHttpServer itself. Routes and sites are registered
 * through get, post, postFormData, addWebsite and addAssetsWebsite, and start and stop run the
 * server. sendResponse takes a request ID and a JSON body.
 */
package uts.sdk.modules.wrsUtsHttpserver

import io.dcloud.uts.UTSJSONObject
import java.io.IOException
import org.json.JSONException

open class UTSHttpServer {
	companion object {
		/**
		 * Each companion property has a custom getter, so it calls RealUTSHttpServer on every read
		 * rather than caching a value.
		 */
		val resourceDir: String
			get() = RealUTSHttpServer.getResourceDir()
		
		val filesDir: String
			get() = RealUTSHttpServer.getFilesDir()
		
		val iPAddress: String
			get() = RealUTSHttpServer.getIPAddress()
		
		val wIFIIPAddress: String
			get() = RealUTSHttpServer.getWIFIIPAddress()
		
		val mobileIPAddress: String
			get() = RealUTSHttpServer.getMobileIPAddress()
		
		fun requestManagerPermission() {
			RealUTSHttpServer.requestManagerPermission();
		}
	}
	
	/**
	 * Each UTSHttpServer builds its own RealUTSHttpServer. Because the property is an open var,
	 * replacing it redirects all later calls made on this instance.
	 */
	open var httpServer: RealUTSHttpServer = RealUTSHttpServer()
	
	open fun isRunning(): Boolean {
		return this.httpServer.isRunning()
	}
	
	open fun get(urlPath: String, callback1: (request: Any) -> Unit, addFinishCallback: (() -> Unit)?) {
		this.httpServer.get(urlPath, callback1, addFinishCallback)
	}
	
	open fun post(urlPath: String, callback1: (request: Any) -> Unit, addFinishCallback: (() -> Unit)?) {
		this.httpServer.post(urlPath, callback1, addFinishCallback)
	}
	
	open fun postFormData(urlPath: String, saveDir: String, callback1: (request: Any) -> Unit, addFinishCallback: (() -> Unit)?) {
		this.httpServer.postFormData(urlPath, saveDir, callback1, addFinishCallback)
	}
	
	open fun addAssetsWebsite(urlPath: String, fileDir: String, addFinishCallback: (() -> Unit)?) {
		this.httpServer.addAssetsWebsite(urlPath, fileDir, addFinishCallback)
	}
	
	open fun addWebsite(urlPath: String, fileDir: String, addFinishCallback: (() -> Unit)?) {
		this.httpServer.addWebsite(urlPath, fileDir, addFinishCallback)
	}
	
	open fun start(port: Number, callback1: ((err: Any) -> Unit)?) {
		this.httpServer.start(port, callback1)
	}
	
	open fun stop(callback1: (() -> Unit)?) {
		this.httpServer.stop(callback1)
	}
	
	/**
	 * The annotation lets Java callers see the IOException and JSONException that the delegated
	 * call may throw, since Kotlin itself does not check them.
	 */
	@Throws(IOException::class, JSONException::class)
	open fun sendResponse(requestID: String, data: UTSJSONObject) {
		this.httpServer.sendResponse(requestID, data)
	}
	
	open fun setCustomConentType(params: UTSJSONObject) {
		this.httpServer.setCustomConentType(params)
	}
}
