/*
 * Gives a script layer a shared HTTP server object, plus helpers that find the device's local IPv4
 * address and pick a response content type from a file extension. Address lookup starts in getIP,
 * which branches on the active network type to one of three lookups. Content types come first from
 * an override object held in a top-level variable, then from a fixed suffix table. The HttpServer*
 * functions forward to one shared UTSHttpServer instance or to its companion members. The *ByJs
 * variants wrap UTSCallback objects into Kotlin lambdas and call those functions.
 */
package uts.sdk.modules.wrsUtsHttpserver

import android.content.Context
import android.net.ConnectivityManager
import android.net.wifi.WifiManager

import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

import java.io.IOException
import java.net.InetAddress
import java.net.NetworkInterface
import java.net.SocketException
import java.util.Enumeration

import org.json.JSONException

/**
 * A null app context makes the ConnectivityManager cast throw, and the catch turns that into null.
 * Null is also returned when there is no active network, when it is not connected, or when its
 * type is none of mobile, Wi-Fi or Ethernet.
 */
fun getIP() : String? {
    val appContext : Context? = UTSAndroid.getAppContext();
    try {
        val cm = appContext?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetInfo = cm.getActiveNetworkInfo()
        if (activeNetInfo != null && activeNetInfo.isConnected()) {
            val type = activeNetInfo.getType()
            if (type == ConnectivityManager.TYPE_MOBILE) {
                return getMobileIP()
            } else if (type == ConnectivityManager.TYPE_WIFI) {
                return getWIFIIP()
            } else if (type == ConnectivityManager.TYPE_ETHERNET) {
                return getETHERNETIP();
            }
        }
    } catch(e:Throwable) {
        return null;
    }
    return null
}

/**
 * Returns null only when there is no app context; otherwise it converts whatever integer
 * WifiManager reports.
 */
fun getWIFIIP(): String? {
    val appContext : Context? = UTSAndroid.getAppContext();
    if (appContext == null) {
        return null
    }
    val wm = appContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
    val ip = wm.getConnectionInfo().getIpAddress()
    return intIP2StringIP(ip)
}
/**
 * Despite the name, no interface filter is applied, so this returns the first non-loopback IPv4
 * address of any interface in enumeration order. It returns null when none exists or a
 * SocketException is thrown.
 */
fun getMobileIP(): String? {
    try {
        val enNetI: Enumeration<*> = NetworkInterface.getNetworkInterfaces()
        while (enNetI.hasMoreElements()) {
            // 在使用WLAN上网时，getNetworkInterfaces（）返回的接口
            // 依次为 {lo,tunl0,wlan0}
            // 在关闭WLAN只是用移动网络时，它的内容为 {lo,tunl0,rmnet2,rmnet3,rmnet0}
            val netI: NetworkInterface = enNetI.nextElement() as NetworkInterface
            val enumIpAddr: Enumeration<*> = netI.getInetAddresses()
            while (enumIpAddr.hasMoreElements()) {
                val inetAddress: InetAddress = enumIpAddr.nextElement() as InetAddress
                // The class-name test keeps only Inet4Address instances, so IPv6 addresses are
                // skipped.
                val classN = inetAddress::class.java.toString()
                if (!inetAddress.isLoopbackAddress() && classN.contains("java.net.Inet4Address")) {
                    return inetAddress.getHostAddress()
                }
            }
        }
    } catch (e: SocketException) {
        e.printStackTrace()
    }
    return null
}

/**
 * Same scan as getMobileIP, but only interfaces whose display name contains "eth0" are searched.
 */
fun getETHERNETIP(): String? {
    try {
        val enNetI: Enumeration<*> = NetworkInterface.getNetworkInterfaces()
        while (enNetI.hasMoreElements()) {
            val netI: NetworkInterface = enNetI.nextElement() as NetworkInterface
            if (netI.displayName.contains("eth0")) {
                val enumIpAddr: Enumeration<*> = netI.getInetAddresses()
                while (enumIpAddr.hasMoreElements()) {
                    val inetAddress: InetAddress = enumIpAddr.nextElement() as InetAddress
                    val classN = inetAddress::class.java.toString();
                    if (!inetAddress.isLoopbackAddress() && classN.contains("java.net.Inet4Address")) {
                        return inetAddress.getHostAddress()
                    }
                }
            }
        }
    } catch (e: SocketException) {
        e.printStackTrace()
    }
    return null
}
fun intIP2StringIP(ip: Int): String {
    return (ip and 0xFF).toString() + "." +
        (ip shr 8 and 0xFF) + "." +
        (ip shr 16 and 0xFF) + "." +
        (ip shr 24 and 0xFF);
}

/**
 * Extension overrides keyed by a dot-prefixed extension such as ".json". While this stays null,
 * only the built-in table below is used.
 */
var customContentType : UTSJSONObject? = null;



fun setCommonCustomConentType(params: UTSJSONObject) {
    customContentType = params;
}

/**
 * Lowercases the name, tries the override object, then the fixed suffix checks, and returns null
 * for any extension it does not know. For example, "Index.HTML" becomes "index.html" and is looked
 * up as ".html". A name with no dot uses the whole name as the key, so "readme" is looked up as
 * ".readme".
 */
fun getContentTypeByResourceName(resourceName: String) : String? {
    val name = resourceName.lowercase();
    if(customContentType != null) {
        val names = name.split(".");
        val lastName = ".${names.get(names.size - 1)}";
        val contentType = customContentType!!.get(lastName)
        if(contentType != null) {
            // The override value is turned into text through the string template, so a non-string
            // value is returned in its string form.
            return "${contentType}";
        }
    }

    // Matching uses endsWith on the lowercased full name, so "app.min.js" still counts as ".js".
    if(name.endsWith(".css")) { // 如果是css文件
        return "text/css;charset=utf-8";
    }
    if(name.endsWith(".html") || name.endsWith(".htm")) { // 如果是html文件
        return "text/html; charset=utf-8";
    }
    if(name.endsWith(".js")) { // 如果是js文件
        return "application/javascript";
    }
    if(name.endsWith(".swf")) {
        // flash 文件
        return "application/octet-stream";
    }
    if(name.endsWith(".png")) {
        return "application/x-png";
    }
    if(name.endsWith(".woff")) {
        // woff字体文件
        return "application/x-font-woff";
    }
    if(name.endsWith(".ttf")) {
        // ttf字体文件
        return "application/x-font-truetype";
    }
    if(name.endsWith(".svg")) {
        // svg文件
        return "image/svg+xml";
    }
    if(name.endsWith(".eot")) {
        // eot文件
        return "image/vnd.ms-fontobject";
    }
    if(name.endsWith(".mp3")) {
        // mp3文件
        return "audio/mp3";
    }
    if(name.endsWith(".mp4")) {
        // mp4文件
        return "video/mpeg4";
    }
    if(name.endsWith(".m3u8")) {
        // m3u8文件
        return "audio/x-mpegurl";
    }
    if(name.endsWith(".ts")) {
        // ts文件
        return "application/x-linguist";
    }
    return null
}

/**
 * The single instance behind every HttpServer* call, so route registration, start, stop and
 * responses all act on the same object.
 */
val httpServer = UTSHttpServer();

/**
 * These getters read companion members of UTSHttpServer and do not touch the shared instance.
 */
fun HttpServerGetResourceDir(): String {
    return UTSHttpServer.resourceDir;
}

fun HttpServerGetFilesDir(): String {
    return UTSHttpServer.filesDir;
}

fun HttpServerGetIPAddress() : String {
    return UTSHttpServer.iPAddress;
}

fun HttpServerGetWIFIIPAddress() : String {
    return UTSHttpServer.wIFIIPAddress;
}

fun HttpServerGetMobileIPAddress() : String {
    return UTSHttpServer.mobileIPAddress;
}

fun HttpServerRequestManagerPermission() {
    UTSHttpServer.requestManagerPermission();
}

fun HttpServerIsRunning(): Boolean {
    return httpServer.isRunning();
}

/**
 * The request handler gets each request as Any. addFinishCallback may be null and is forwarded as
 * is.
 */
fun HttpServerGet(urlPath: String, callback1: (request: Any) -> Unit, addFinishCallback: (() -> Unit)?) {
    httpServer.get(urlPath, callback1, addFinishCallback);
}

fun HttpServerPost(urlPath: String, callback1: (request: Any) -> Unit, addFinishCallback: (() -> Unit)?) {
    httpServer.post(urlPath, callback1, addFinishCallback);
}
fun HttpServerPostFormData(urlPath: String, saveDir: String, callback1: (request: Any) -> Unit, addFinishCallback: (() -> Unit)?) {
    httpServer.postFormData(urlPath,saveDir, callback1, addFinishCallback);
}

fun HttpServerAddAssetsWebsite(urlPath: String, fileDir: String , addFinishCallback: (() -> Unit)?) {
    return httpServer.addAssetsWebsite(urlPath, fileDir , addFinishCallback);
}

fun HttpServerAddWebsite(urlPath: String, fileDir: String , addFinishCallback: (() -> Unit)?) {
    return httpServer.addWebsite(urlPath, fileDir , addFinishCallback);
}

fun HttpServerStart(port: Number, callback1: ((err: Any) -> Unit)?) {
    return httpServer.start(port, callback1);
}

fun HttpServerStop(callback1: (() -> Unit)?) {
    return httpServer.stop(callback1);
}

@Throws(IOException::class, JSONException::class)
fun HttpServerSendResponse(requestID: String, data: UTSJSONObject) {
    return httpServer.sendResponse(requestID,data);
}

fun HttpServerSetCustomConentType(params: UTSJSONObject) {
    return httpServer.setCustomConentType(params);
}

// ## 以下是提供给js端的方法

fun HttpServerGetResourceDirByJs(): String {
    return HttpServerGetResourceDir();
}

fun HttpServerGetFilesDirByJs(): String {
    return HttpServerGetFilesDir();
}

fun HttpServerGetIPAddressByJs() : String {
    return HttpServerGetIPAddress();
}

fun HttpServerGetWIFIIPAddressByJs() : String {
    return HttpServerGetWIFIIPAddress();
}

fun HttpServerGetMobileIPAddressByJs() : String {
    return HttpServerGetMobileIPAddress();
}

fun HttpServerRequestManagerPermissionByJs() {
    HttpServerRequestManagerPermission();
}

fun HttpServerIsRunningByJs(): Boolean {
    return HttpServerIsRunning();
}

fun HttpServerGetByJs(urlPath:String, callback1: UTSCallback,addFinishCallback:UTSCallback?) {
    // The UTSCallback is adapted to the lambda types HttpServerGet expects. The finish lambda is
    // always passed non-null and does its own null check on addFinishCallback.
    HttpServerGet(urlPath, fun (any : Any) {
        callback1.invoke(any);
        },
        fun () {
        if(addFinishCallback != null) {
            addFinishCallback.invoke();
        }
    });
}
fun HttpServerPostByJs(urlPath:String, callback1: UTSCallback, addFinishCallback:UTSCallback?)  {
    // Same adaptation as the GET variant, applied to POST routes.
    HttpServerPost(urlPath, fun (any : Any) {
            callback1.invoke(any);
        },
        fun () {
            if(addFinishCallback != null) {
                addFinishCallback.invoke();
            }
        });
}
fun HttpServerPostFormDataByJs(urlPath:String,saveDir:String,callback1: UTSCallback,addFinishCallback:UTSCallback?) {
    // saveDir is passed through unchanged; only the two callbacks are adapted.
    HttpServerPostFormData(urlPath,saveDir, fun (any : Any) {
        callback1.invoke(any);
    },
        fun () {
            if(addFinishCallback != null) {
                addFinishCallback.invoke();
            }
        });
}

fun HttpServerAddAssetsWebsiteByJs(urlPath:String, fileDir: String, addFinishCallback:UTSCallback?) {
    return HttpServerAddAssetsWebsite(urlPath, fileDir,
        fun () {
        if(addFinishCallback != null) {
            addFinishCallback.invoke();
        }
    });
}

fun HttpServerAddWebsiteByJs(urlPath:String, fileDir: String, addFinishCallback:UTSCallback?) {
    return HttpServerAddWebsite(urlPath, fileDir, fun () {
        if(addFinishCallback != null) {
            addFinishCallback.invoke();
        }
    });
}

fun HttpServerStartByJs(port: Number, callback1: UTSCallback?) {
    // A start lambda is always passed even when callback1 is null, so the null check happens here
    // and not in the server.
    return HttpServerStart(port, fun(any: Any) {
        if(callback1 != null) {
            callback1.invoke(any);
        }
    });
}

fun HttpServerStopByJs(callback1: UTSCallback?) {
    // As with start, the stop lambda is always supplied and skips the call when no UTSCallback was
    // given.
    return HttpServerStop(fun () {
        if(callback1 != null) {
            callback1.invoke();
        }
    });
}

@Throws(IOException::class, JSONException::class)
fun HttpServerSendResponseByJs(requestID: String, data: UTSJSONObject) {
    return HttpServerSendResponse(requestID, data);
}
fun HttpServerSetCustomConentTypeByJs(params: UTSJSONObject) {
    return HttpServerSetCustomConentType(params);
}
