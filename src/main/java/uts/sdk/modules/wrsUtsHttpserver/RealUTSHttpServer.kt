/*
 * Runs an embedded AsyncHttpServer that can answer in three ways. It can hand a parsed request to
 * a caller callback and hold its response until answered, stream a fixed file as a download, or
 * serve static files from a directory or from app assets. For caller-answered routes,
 * callbackRequestAndSaveResponse stores the response in responseMap under a fresh requestID.
 * converReuestToAny then builds a UTSJSONObject with path, url, method, headers, urlParams and
 * body, and passes it with that ID to the caller. The caller later answers through sendResponse,
 * which writes via responseData and drops the entry. Content types come from getContentType, and
 * the companion object holds IP, permission and directory helpers.
 */
package uts.sdk.modules.wrsUtsHttpserver

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings
import android.text.TextUtils

import com.koushikdutta.async.http.Multimap
import com.koushikdutta.async.http.body.AsyncHttpRequestBody
import com.koushikdutta.async.http.body.JSONArrayBody
import com.koushikdutta.async.http.body.JSONObjectBody
import com.koushikdutta.async.http.body.MultipartFormDataBody
import com.koushikdutta.async.http.body.UrlEncodedFormBody
import com.koushikdutta.async.http.server.AsyncHttpServer
import com.koushikdutta.async.http.server.AsyncHttpServerRequest
import com.koushikdutta.async.http.server.AsyncHttpServerResponse

import io.dcloud.uts.JSON
import io.dcloud.uts.Map
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.console
import io.dcloud.uts.replace
import io.dcloud.uts.split
import io.dcloud.uts.times
import io.dcloud.uts.toString

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.net.URLEncoder
import java.util.UUID

import org.json.JSONObject

class RealUTSHttpServer {
	/**
	 * Single server instance; every route registration, listen and stop goes through it.
	 */
	private val httpServer: AsyncHttpServer
	/**
	 * Set true right after listen returns and false after stop; nothing else updates it.
	 */
	private var isRuningFlag:Boolean
	/**
	 * An entry is added for each caller-answered request and removed only in sendResponse, so a
	 * request that is never answered keeps its entry.
	 */
	private val responseMap : Map<String,AsyncHttpServerResponse>  //存储key，及对应的response，在回调时候可以使用该response
	/**
	 * Read first by getContentType, keyed by lowercase extension with a leading dot, such as
	 * ".json".
	 */
	private var customContentType:UTSJSONObject? //自定义web访问时候的contentType
	constructor() {
		
		this.httpServer = AsyncHttpServer()
		isRuningFlag = false
		this.responseMap = Map<String,AsyncHttpServerResponse>()
		this.customContentType = null
	}
	
	fun isRunning():Boolean {
		return isRuningFlag
	}
	
	/**
	 * Each matching GET goes through callbackRequestAndSaveResponse with an empty saveDir;
	 * addFinishCallback runs synchronously right after the route is registered, before any request
	 * arrives.
	 */
	fun get(urlPath:String,callback1:(result:Any)->Unit,addFinishCallback:(()->Unit)?){
		var callback = UTSHttpServerRequestCallback()
		callback.callback = { request, response ->
			callbackRequestAndSaveResponse(request,response,"",callback1)
		}
		this.httpServer.get(urlPath, callback)
		addFinishCallback?.invoke()
	}
	
	/**
	 * Same as postFormData except that saveDir is empty.
	 */
	fun post(urlPath:String,callback1:(result:Any)->Unit,addFinishCallback:(()->Unit)?){
		var callback = UTSHttpServerRequestCallback()
		callback.callback = { request, response ->
			callbackRequestAndSaveResponse(request,response,"",callback1)
		}
		this.httpServer.post(urlPath, callback)
		addFinishCallback?.invoke()
	}

	/**
	 * saveDir is the folder where multipart file parts are written under random names.
	 */
	fun postFormData(urlPath:String, saveDir:String, callback1:(result:Any)->Unit,addFinishCallback:(()->Unit)?){
		var callback = UTSHttpServerRequestCallback()
		callback.callback = { request, response ->
			callbackRequestAndSaveResponse(request,response,saveDir,callback1)
		}
		this.httpServer.post(urlPath, callback)
		addFinishCallback?.invoke()
	}
	
	/**
	 * Every GET on urlPath streams the same filePath and callback1 is never called. On any
	 * failure, such as a missing file, the body is the exception text with the default status.
	 */
	fun downloadFile(urlPath:String, filePath:String, callback1:(result:Any)->Unit,addFinishCallback:(()->Unit)?) {
		var callback = UTSHttpServerRequestCallback()
		callback.callback = { request, response ->
			try{
				setResponseContentType(filePath,response)
				var fileName = getFileName(filePath)
				response.headers.add("Content-Disposition", "attachment;filename=" + URLEncoder.encode(fileName, "utf-8"))
				val fis = FileInputStream(filePath)
				response.sendStream(fis, fis.available().toLong())
			}
			catch(e:Throwable){
				console.log(e.toString())
				response.send(e.toString())
			}
		}
		this.httpServer.get(urlPath, callback)
		addFinishCallback?.invoke()
	}
	
	/**
	 * Upload handling is exactly postFormData with the same arguments.
	 */
	fun uploadFile(urlPath:String, saveDir:String, callback1:(result:Any)->Unit,addFinishCallback:(()->Unit)?) {
		postFormData(urlPath,saveDir,callback1,addFinishCallback)
	}
	
	//添加本地资源文件
	fun addAssetsWebsite(urlPath:String, fileDir:String,addFinishCallback:(()->Unit)?) {
		addCommonWebsite(urlPath,fileDir,true)
		addFinishCallback?.invoke()
	}

    fun addWebsite(urlPath:String, fileDir:String,addFinishCallback:(()->Unit)?) {
		addCommonWebsite(urlPath,fileDir,false)
		addFinishCallback?.invoke()
	}
	

	/**
	 * urlPath is both the route pattern and the prefix that sendResources strips from the request
	 * path.
	 */
	fun addCommonWebsite(urlPath:String, fileDir:String,isAssetsResource:Boolean){
		var callback = UTSHttpServerRequestCallback()
		callback.callback = { request, response ->
			sendResources(urlPath,fileDir,request,response,isAssetsResource)
		}
		this.httpServer.get(urlPath, callback)
	}
	
	/**
	 * The port goes through its base-10 string, so 8080 becomes "8080" and then 8080; callback1
	 * gets an empty object once listen returns.
	 */
	fun start(port : Number,callback1:((result:Any)->Unit)?) {
		this.httpServer.listen(Integer.parseInt("" + port.toString(10)))
		isRuningFlag = true
		callback1?.invoke(UTSJSONObject())
	}
	
	fun stop(callback1:(()->Unit)?) {
		this.httpServer.stop()
		isRuningFlag = false
		callback1?.invoke()
	}

	/**
	 * The response is stored before conversion, so the requestID is already findable when the
	 * caller receives params; the caller answers by passing params.requestID to sendResponse.
	 */
	fun callbackRequestAndSaveResponse(request:AsyncHttpServerRequest,response:AsyncHttpServerResponse,saveDir:String,requestCallback:(result:Any)->Unit) {
		var requestID = generateRequestID(request)
		this.responseMap.set(requestID,response)
        converReuestToAny(request,saveDir,{ params:UTSJSONObject ->
			params.set("requestID",requestID)
			requestCallback.invoke(params)
		})
	}

	/**
	 * Produces IDs such as "/api/user_" followed by 32 hex characters, because the UUID dashes are
	 * removed.
	 */
	fun generateRequestID(request:AsyncHttpServerRequest):String {
		return request.path + "_" + UUID.randomUUID().toString().replace("-","")
	}

    /**
     * Unknown or already-answered IDs are ignored, and removal after writing means each stored
     * response is answered at most once here.
     */
    fun sendResponse(requestID:String,data:UTSJSONObject) {
			var response = this.responseMap.get(requestID)
			if (response != null) {
				responseData(response,data)
				this.responseMap.delete(requestID)
			}
	}

	/**
	 * data holds "type", "value" and an optional "headers" object. Headers are added before the
	 * body is sent, and any header value that is not a String throws at the cast.
	 */
	fun responseData(response:AsyncHttpServerResponse,data:UTSJSONObject) {
		var type = data.get("type")
		var value = data.get("value")
		var headers = (data.get("headers") as UTSJSONObject?)
		if (headers != null) {
			headers.toMap().forEach({ value, name ->
				response.headers.add(name,value as String)
			})
		}
		if (type != null && value != null) {
			// The value is stringified and reparsed as an org.json JSONObject, so a value that
			// serialises to an array or primitive makes the constructor throw.
			if (type == "json") {
				var dataString = JSON.stringify(value)
				if (dataString != null) {
					response.send(JSONObject(dataString))
				} else {
					response.send(JSONObject("{}"))
				}
			} else if (type == "html" || type == "text") {
				response.send(value as String)
			} else if (type == "file") {
				var path = value as String
				var fileName = getFileName(path)
				response.headers.add("Content-Disposition","attachment;filename=" + URLEncoder.encode(fileName,"utf-8"))
				setResponseContentType(path,response)
				val fis = FileInputStream(path)
				response.sendStream(fis, fis.available().toLong())
			}else {
                response.send(JSONObject("{}"))
			}
		} else {
			response.send(JSONObject("{}"))
		}
	}

	//将请求转换为通用的any对象
	fun converReuestToAny(request:AsyncHttpServerRequest,saveDir:String,callback1:(result:UTSJSONObject)->Unit) {
        var multimap = request.headers.multiMap
        var headers = multimapToMap(multimap)
		var urlParams = multimapToMap(request.query)
		var result = UTSJSONObject()
		result.set("path",request.path)
		result.set("url",request.url)
		result.set("method",request.method)
		result.set("headers",headers)
        result.set("urlParams",urlParams)
		var body: AsyncHttpRequestBody<*>? = request.getBody()
		if (body != null) {
			// The body is matched by a substring of the class's printed name, which looks like
			// "class com.koushikdutta.async.http.body.UrlEncodedFormBody".
			var className = body.javaClass.toString()
			if (className.contains("UrlEncodedFormBody")) {
				var urlEncodedFormBody = body as UrlEncodedFormBody
				var dataBodyParams =  multimapToMap(urlEncodedFormBody.get())
				dataBodyParams?.let {
					result.set("body",it)
				}
				callback1.invoke(result)
			} else if (className.contains("MultipartFormDataBody")) {
				var multipartBody = body as MultipartFormDataBody
				var dataBodyParams = UTSJSONObject()
				// Shared by all file parts of one request: the previous stream is closed when the
				// next file part starts, and the last one is closed in the end callback.
				var fileOutput : FileOutputStream? = null

				var multipartCallback =  UTSMultipartCallback()
				// Runs once per part; assigning multipartBody.dataCallback sends the following
				// data chunks to the handler for this part.
				multipartCallback.callback = { part ->
					if (part.isFile) {
						var partName = part.name
						var fileName = part.filename
						var tempID = UUID.randomUUID().toString().replace("-","")
						var nameParts = fileName.split(".")
						// Only the last dot segment of the client name is kept, so "photo.jpg"
						// becomes "<32 hex>.jpg", while a name with no dot becomes "<32
						// hex>.<whole name>".
						var targetFileName = tempID + "." + nameParts.get(nameParts.size - 1)
						var savePath = if (saveDir.endsWith("/")) {
							saveDir.substring(0,saveDir.length - 1)
						} else {
							saveDir
						} + "/" + targetFileName
						var f= File(savePath)
						if (!f.getParentFile().exists()) {
							f.getParentFile().mkdirs()
						}
						var fileInfo = UTSJSONObject()
						fileInfo.set("isFile",true)
						fileInfo.set("fileName",fileName )
						fileInfo.set("path", savePath)
						// When two parts share a name, the later part replaces the earlier entry.
						dataBodyParams.set(partName , fileInfo)
						if (fileOutput != null) {
							fileOutput?.close()
						}
						fileOutput =  FileOutputStream(savePath)

						var dataCallback =  UTSDataCallback()
						dataCallback.callback = { emitter, bb ->
							var fileData = bb.allByteArray
							try{
								fileOutput?.write(fileData,0,fileData.size)
							}catch(e:Exception){
								console.log(e.message)
							}
							bb.recycle()
						}
						multipartBody.dataCallback = dataCallback
						
					} else {
						// Chunks build up in fieldData and the whole buffer is decoded again after
						// each chunk, so the final entry holds the complete field value.
						var fieldData = ByteArrayOutputStream()
						var dataCallback =   UTSDataCallback()
						dataCallback.callback = { emitter, bb -> 
							try{
								var partName = part.name
								var chunk =  bb.allByteArray
								fieldData.write(chunk,0,chunk.size)
								var value = String(fieldData.toByteArray())
								var fieldInfo = UTSJSONObject()
								fieldInfo.set("isFile",false)
								fieldInfo.set("value",value )
								dataBodyParams.set(partName,fieldInfo)
							} catch (e : Throwable) {
								console.log(e.message)
							}
							bb.recycle()
						}
						multipartBody.dataCallback = dataCallback
					
					}
					
				}
                multipartBody.setMultipartCallback(multipartCallback)
				
				var endCallback =  UTSCompletedCallback()
				// Closes the last open file stream, then attaches the collected parts as the body
				// and delivers the result.
				endCallback.callback = { e ->
					try{
						if (fileOutput != null) {
							fileOutput?.close()
						}
					}catch(e : Exception) {
						e.printStackTrace()
					}

					result.set("body",dataBodyParams)
					callback1.invoke(result)
				}
                request.setEndCallback(endCallback)
			} else if (className.contains("JSONObjectBody")) {
				var jsonBody = body as JSONObjectBody
				// JSON bodies are turned back into a string and parsed with UTS JSON.parse; a null
				// parse leaves out the "body" key.
				var dataString = jsonBody.get().toString()
				var data = JSON.parse(dataString)
				if (data != null) {
					result.set("body" , data)
				}
				callback1.invoke(result)
			} else if (className.contains("JSONArrayBody")) {
				var jsonArrayBody = body as JSONArrayBody
				var dataString = jsonArrayBody.get().toString()
				var data = JSON.parse(dataString)
				if (data != null) {
					result.set("body" , data)
				}
				callback1.invoke(result)
			} else {
				callback1.invoke(result)
			}
		} else {
			callback1.invoke(result)
		}
	}

    /**
     * Each key maps to multimap.getString(key), so repeated keys end up as one value.
     */
    fun multimapToMap(multimap:Multimap):Map<String,Any>{
        var map = Map<String,Any>()
        for(key in multimap.keys){
            var item = multimap.getString(key)
            map.set(key,item)
        }
        return map
    }
	
	
	/**
	 * Request path segments are compared by position with the route's segments. A segment equal to
	 * the route segment at the same index is dropped, and every other non-empty segment is
	 * appended. Example: route "/web" and request "/web/css/a.css" split into ["","web"] and
	 * ["","web","css","a.css"], giving realPath "/css/a.css". Any ".." segment ends the request
	 * with 403.
	 */
	fun sendResources(urlRegex:String, fileDir:String,request: AsyncHttpServerRequest, response:AsyncHttpServerResponse,isAssetsResource: Boolean) {
		try {
			response.headers.set("Access-Control-Allow-Origin", "*")
			var urlPath = request.path
			//处理%20空格
			urlPath =  urlPath.replace("%20" , " ")
			var realPath = ""
			
			var realPaths = urlPath.split("/")
			var regexPaths = urlRegex.split("/")
			
			var realPathLen = realPaths.size
			var regexPathLen = regexPaths.size
			for (i in 0..realPathLen - 1) {
				var urlElement = realPaths[i]
				if (urlElement == "..") {
					response.code(403)
					response.end()
					return
				}
				if (i < regexPathLen) {
					var regexElement = regexPaths[i]
					if (urlElement != regexElement && !TextUtils.isEmpty(urlElement)) {
						realPath += "/" + urlElement
					}
				} else if(!TextUtils.isEmpty(urlElement)){
					
					realPath += "/" + urlElement
				}
			}

			// The content type is set from the mapped path before the stream starts.
			setResponseContentType(realPath,response)
			if (isAssetsResource) {
				var activity = UTSAndroid.getUniActivity()
				if (activity != null) {
					var assetPath = fileDir + realPath
					// Asset paths must be relative, so fileDir "" plus "/index.html" becomes
					// "index.html"; with no activity, nothing is sent.
					if (assetPath.startsWith("/")) {
						assetPath = assetPath.substring(1,assetPath.length)
					}
					var inputStream =  activity.getResources().getAssets().open(assetPath)
					response.sendStream(inputStream, inputStream.available().toLong())
				}
			} else {
				var targetFilePath = fileDir + realPath
				var inputStream = FileInputStream(targetFilePath)
				response.sendStream(inputStream, inputStream.available().toLong())
			}
			
		} catch(e : Throwable) {
			console.log("error:" + e)
			// A missing file gives 404 with the exception text, and other errors send that text
			// with the default status.
			if (e is FileNotFoundException) response.code(404)
			response.send(e.toString())
		}
		
	}
	
	fun setResponseContentType(filePath:String, response:AsyncHttpServerResponse) {
        val fileName = getFileName(filePath)
		var contentType= getContentType(fileName)
		if(!TextUtils.isEmpty(contentType)){
			response.setContentType(contentType)
		}
	}
	
	/**
	 * "/a/b/c.txt" gives "c.txt" and "c.txt?" gives "c.txt"; a path with no slash gives
	 * lastIndexOf -1 + 1 = 0, so the whole string.
	 */
	fun getFileName(filePath:String): String {
		var startIndex = filePath.lastIndexOf("/") + 1
		var fileName = filePath.substring(startIndex)
		if (fileName.endsWith("?")) {
			fileName = fileName.substring(0,fileName.length - 1)
		}
		return fileName
	}

    fun setCustomConentType(params:UTSJSONObject) {
		setCommonCustomConentType(params)
	}
	
	/**
	 * Lookup order is the custom map by extension, then getContentTypeByResourceName, then the
	 * built-in suffix list. Names are lowercased, so "Index.HTML" is checked as ".html". An empty
	 * result makes setResponseContentType leave the type unset.
	 */
	fun getContentType(resourceName : String): String {
		var lowerResourceName = resourceName.lowercase()
		var customContentTypeObject = this.customContentType
		if(customContentTypeObject != null){
			var arr = lowerResourceName.split(".")
			var curExt = "." + arr[arr.size - 1]
			var contentType = customContentTypeObject[curExt]
			if(contentType != null){
				return contentType as String
			}
		}
		
		var contentTypeFromResource = getContentTypeByResourceName(lowerResourceName)
		if(contentTypeFromResource != null){
			return contentTypeFromResource
		}
		if (lowerResourceName.endsWith(".css")) {
			return "text/css;charset=utf-8"
		} else if (lowerResourceName.endsWith(".js"))
			return "application/javascript"
		else if (lowerResourceName.endsWith(".swf"))
			return "application/octet-stream"
		else if (lowerResourceName.endsWith(".png"))
			return "application/x-png"
		else if (lowerResourceName.endsWith(".woff"))
			return "application/x-font-woff"
		else if (lowerResourceName.endsWith(".ttf"))
			return "application/x-font-truetype"
		else if (lowerResourceName.endsWith(".svg"))
			return "image/svg+xml"
		else if (lowerResourceName.endsWith(".eot"))
			return "image/vnd.ms-fontobject"
		else if (lowerResourceName.endsWith(".mp3"))
			return "audio/mp3"
		else if (lowerResourceName.endsWith(".mp4"))
			return "video/mpeg4"
		else if (lowerResourceName.endsWith(".m3u8"))
			return "audio/x-mpegurl"
		else if (lowerResourceName.endsWith(".ts"))
			return "application/x-linguist"
		else
			return ""
	}

	/**
	 * Returns floor(random × max), an integer in [0, max) for positive max.
	 */
	fun getRandomInt(max:Number):Number {
		return io.dcloud.uts.Math.floor(io.dcloud.uts.Math.random() * max)
	}

	companion object {

	    /**
	     * These three return an empty string whenever the matching lookup yields null.
	     */
	    fun getIPAddress():String {
			return getIP() ?: ""
		}

	    fun getWIFIIPAddress():String {
			return getWIFIIP() ?: ""
		}


	    fun getMobileIPAddress():String {
			return getMobileIP() ?: ""
		}

	    /**
	     * On API 30 and up without all-files access, opens the settings screen for this package
	     * with request code 1200. The result is not awaited, and nothing happens if there is no
	     * activity.
	     */
	    fun requestManagerPermission() {
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){  //解决android 11 的权限问题
				if(!Environment.isExternalStorageManager()){
					var intent =  Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION)
					var activity = UTSAndroid.getUniActivity()
					if(activity != null){
						intent.setData(Uri.parse("package:" + activity.getPackageName()))
						activity.startActivityForResult(intent,1200)
					}
					
				}
			}
		}

		/**
		 * Returns an empty string when the context or its files directory is unavailable.
		 */
		fun getFilesDir(): String{
			
			return UTSAndroid.getAppContext()?.getFilesDir()?.getAbsolutePath() ?: ""
		}

		/**
		 * Root of the app-specific external files directory, or an empty string when unavailable.
		 */
		fun getResourceDir(): String{
	        return UTSAndroid.getAppContext()?.getExternalFilesDir(null)?.getAbsolutePath() ?: ""
		}
	}

}
