/*
 * Forwards each multipart Part to the callback lambda through onPart, and ignores parts while
 * callback is null.
 */
package uts.sdk.modules.wrsUtsHttpserver

import com.koushikdutta.async.http.body.MultipartFormDataBody
import com.koushikdutta.async.http.body.Part

open class UTSMultipartCallback: MultipartFormDataBody.MultipartCallback {
	open var callback: ((part: Part) -> Unit)? = null
	
	override fun onPart(part: Part) {
		this.callback?.invoke(part)
	}
}
