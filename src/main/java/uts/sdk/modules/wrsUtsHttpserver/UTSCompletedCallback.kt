/*
 * Adapts a nullable Kotlin lambda to the library's CompletedCallback; completion with no lambda
 * set does nothing.
 */
package uts.sdk.modules.wrsUtsHttpserver

import com.koushikdutta.async.callback.CompletedCallback

open class UTSCompletedCallback : CompletedCallback {
	open var callback : ((ex : Exception?) -> Unit)? = null
	override fun onCompleted(ex: Exception?) {
		if(callback != null) {
			callback!!.invoke(ex);
		}
	}
}
