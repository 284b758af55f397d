/*
 * Adapts a nullable Kotlin lambda to the library's DataCallback, passing each emitter and
 * ByteBufferList straight through; while no lambda is set, incoming data triggers nothing.
 */
package uts.sdk.modules.wrsUtsHttpserver

import com.koushikdutta.async.ByteBufferList
import com.koushikdutta.async.DataEmitter
import com.koushikdutta.async.callback.DataCallback

open class UTSDataCallback : DataCallback {
    open var callback : ((emitter: DataEmitter, bb: ByteBufferList) -> Unit)? = null
    override fun onDataAvailable(emitter: DataEmitter, bb: ByteBufferList) {
        if(callback != null) {
            callback!!.invoke(emitter, bb);
        }
    }
}
