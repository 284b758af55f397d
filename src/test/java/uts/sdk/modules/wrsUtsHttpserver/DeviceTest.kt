/*
 * Tests the module's device queries under Robolectric: which IP address it reports for each active
 * network type, which folders it gives as the app's files and resource folders, and when it opens
 * the all-files-access settings screen. Each test first sets Android state through Robolectric
 * shadows on the activity and application from HostTest, then calls the module and checks the
 * answer, so each shadow must be set before the call that reads it.
 */
package uts.sdk.modules.wrsUtsHttpserver

import android.app.AppOpsManager
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.wifi.WifiManager
import android.provider.Settings
import java.net.InetAddress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowWifiInfo

@RunWith(RobolectricTestRunner::class)
class DeviceTest : HostTest() {
    /**
     * Makes the shadow ConnectivityManager report a connected network of the given type; null
     * leaves no active network at all, which the test expects to yield an empty address.
     */
    fun activeNetwork(type: Int?) {
        val connectivity = activity.application.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(connectivity).setActiveNetworkInfo(type?.let {
            ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, it, 0, true, NetworkInfo.State.CONNECTED)
        })
    }

    @Test
    fun ipAddressesFollowTheActiveNetwork() {
        val wifiInfo = ShadowWifiInfo.newInstance()
        // Only the Wi-Fi info gets a known address, built from these four bytes; the mobile and
        // Ethernet cases check the general getter against the matching specific getter instead of
        // fixed strings.
        shadowOf(wifiInfo).setInetAddress(InetAddress.getByAddress(byteArrayOf(192.toByte(), 0, 2, 10)))
        shadowOf(activity.application.getSystemService(Context.WIFI_SERVICE) as WifiManager).setConnectionInfo(wifiInfo)
        assertEquals("192.0.2.10", HttpServerGetWIFIIPAddressByJs())

        activeNetwork(ConnectivityManager.TYPE_WIFI)
        assertEquals("192.0.2.10", HttpServerGetIPAddressByJs())
        activeNetwork(ConnectivityManager.TYPE_MOBILE)
        assertEquals(HttpServerGetMobileIPAddressByJs(), HttpServerGetIPAddressByJs())
        activeNetwork(ConnectivityManager.TYPE_ETHERNET)
        // getETHERNETIP may give null, and the general getter is then expected to give an empty
        // string instead.
        assertEquals(getETHERNETIP() ?: "", HttpServerGetIPAddressByJs())
        activeNetwork(null)
        assertEquals("", HttpServerGetIPAddressByJs())
    }

    @Test
    fun foldersAreTheAppsOwn() {
        assertEquals(activity.application.filesDir.absolutePath, HttpServerGetFilesDirByJs())
        assertEquals(activity.application.getExternalFilesDir(null)!!.absolutePath, HttpServerGetResourceDirByJs())
    }

    @Test
    fun manageAllFilesPermissionOpensSettingsUnlessGranted() {
        ShadowEnvironment.addExternalDir("sdcard")
        val appOps = shadowOf(activity.getSystemService(AppOpsManager::class.java))
        // Sets the manage-external-storage app op for this app's uid and package; MODE_DEFAULT
        // plays an ungranted permission and MODE_ALLOWED a granted one.
        fun grant(mode: Int) = appOps.setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, activity.applicationInfo.uid, activity.packageName, mode)

        grant(AppOpsManager.MODE_DEFAULT)
        HttpServerRequestManagerPermissionByJs()
        // Reading nextStartedActivityForResult consumes the recorded start, so the null check at
        // the end sees only what the second request started.
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, started.intent.action)
        // The intent's data must be the package URI of the app under test, so the settings screen
        // opens for this app.
        assertEquals("package:uts.sdk.modules.wrsUtsHttpserver", started.intent.dataString)

        grant(AppOpsManager.MODE_ALLOWED)
        HttpServerRequestManagerPermissionByJs()
        assertNull(shadowOf(activity).nextStartedActivityForResult)
    }
}
