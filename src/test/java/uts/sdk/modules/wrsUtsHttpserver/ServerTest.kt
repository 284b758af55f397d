package uts.sdk.modules.wrsUtsHttpserver

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ServerTest : HostTest() {
    @Test
    fun getRouteRepliesWithJson() {
        HttpServerGetByJs("/hello", answer { request ->
            json("type" to "json", "value" to json("path" to request["path"], "urlParams" to request["urlParams"]))
        }, null)
        HttpServerStartByJs(port, null)
        val reply = fetch("/hello?name=a%20b")
        assertEquals(200, reply.code)
        assertEquals("""{"path":"\/hello","urlParams":{"name":"a b"}}""", reply.body)
    }
}
