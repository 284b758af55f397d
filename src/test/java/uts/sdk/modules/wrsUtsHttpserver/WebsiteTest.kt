/*
 * Tests the folder and assets websites and the content-type lookup. site writes files into a
 * folder under the app's files folder, serves that folder under a route of the same name and
 * starts the server; the tests then fetch from it. A custom table set through
 * HttpServerSetCustomConentTypeByJs is stored in customContentType, and the built-in table is also
 * checked directly through getContentTypeByResourceName.
 */
package uts.sdk.modules.wrsUtsHttpserver

import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WebsiteTest : HostTest() {
    @After
    fun dropCustomTypes() {
        // Cleared after each test so that one test's custom types cannot change the types the next
        // test sees.
        customContentType = null
    }

    /** Routes stay with the module's one server, so each test serves its own folder under its own route. */
    fun site(route: String, vararg files: Pair<String, String>) {
        // The folder shares the route's name, e.g. "site" serves filesDir/site under /site/.*;
        // each name in files may hold subfolders.
        val dir = HttpServerGetFilesDirByJs() + "/" + route
        files.forEach { (name, text) -> File(dir, name).apply { parentFile!!.mkdirs(); writeText(text) } }
        HttpServerAddWebsiteByJs("/$route/.*", dir, null)
        HttpServerStartByJs(port, null)
    }

    @Test
    fun websiteServesFolderFilesAndRefusesParentSteps() {
        site("site", "a/b c.html" to "<p>page</p>", "secret.txt" to "secret")
        // %20 must be decoded to find "b c.html", and the subfolder a is followed.
        val reply = fetch("/site/a/b%20c.html")
        assertEquals("<p>page</p>", reply.body)
        assertEquals("text/html; charset=utf-8", reply.type)
        // secret.txt lies inside the site folder, so a/../ leads to a file inside the site; the
        // 403 shows that any parent step is refused, not only one that leaves the folder.
        assertEquals(403, fetch("/site/a/../secret.txt").code)
    }

    @Test
    fun assetsWebsiteServesTheAppsAssets() {
        // Serves the www folder of the app's assets; the test expects index.html there with
        // exactly this content, trailing newline included.
        HttpServerAddAssetsWebsiteByJs("/assets/.*", "www", null)
        HttpServerStartByJs(port, null)
        val reply = fetch("/assets/index.html")
        assertEquals("<html><body>assets index</body></html>\n", reply.body)
        assertEquals("text/html; charset=utf-8", reply.type)
    }

    @Test
    fun customContentTypesWinOverTheBuiltInTable() {
        // The custom .css entry replaces the built-in text/css; the file is named style.CSS, so
        // the custom table is expected to match extensions in any case.
        HttpServerSetCustomConentTypeByJs(json(".json" to "application/json", ".css" to "text/x-custom"))
        site("custom", "data.json" to "{}", "style.CSS" to "a{}")
        assertEquals("application/json", fetch("/custom/data.json").type)
        fetch("/custom/style.CSS").let {
            assertEquals("a{}", it.body)
            assertEquals("text/x-custom", it.type)
        }
    }

    @Test
    fun builtInTableMatchesExtensionsWhateverTheirCase() {
        assertEquals("text/css;charset=utf-8", getContentTypeByResourceName("Dir/A.CSS"))
        assertEquals("text/html; charset=utf-8", getContentTypeByResourceName("page.Htm"))
        assertEquals("audio/x-mpegurl", getContentTypeByResourceName("list.m3u8"))
        assertEquals("application/x-linguist", getContentTypeByResourceName("part.ts"))
        assertNull(getContentTypeByResourceName("notes.unknown"))
        // For an unknown extension getContentTypeByResourceName gives null, while the server's
        // getContentType gives an empty string.
        assertEquals("", RealUTSHttpServer().getContentType("notes.unknown"))
    }
}
