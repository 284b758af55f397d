/*
 * Adapts the async HTTP server's request interface to a settable lambda: onRequest passes each
 * request and response to callback, and does nothing while callback is null.
 */
package uts.sdk.modules.wrsUtsHttpserver

import com.koushikdutta.async.http.server.AsyncHttpServerRequest
import com.koushikdutta.async.http.server.AsyncHttpServerResponse
import com.koushikdutta.async.http.server.HttpServerRequestCallback

open class UTSHttpServerRequestCallback: HttpServerRequestCallback {
	open var callback: ((request: AsyncHttpServerRequest, response: AsyncHttpServerResponse) -> Unit)? = null
	
	override fun onRequest(request: AsyncHttpServerRequest, response: AsyncHttpServerResponse) {
		this.callback?.invoke(request, response)
	}
}
