/*
 * Exposes a fetch-like call to React Native that runs an HTTP request through a Volley queue and
 * settles a JS promise with the outcome. fetch turns the method and cache option strings into
 * Volley settings, then builds an anonymous Request whose headers and body come from the options
 * map. When a response arrives, parseNetworkResponse turns it into a map of headers, status and
 * decoded body, and deliverResponse resolves the promise with that map. Volley errors reject the
 * promise.
 */
package com.rallenix

import com.android.volley.NetworkResponse
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.RequestQueue
import com.android.volley.toolbox.HttpHeaderParser
import com.android.volley.toolbox.Volley
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import java.io.UnsupportedEncodingException
import java.nio.charset.Charset

class VolleyModule(reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {
  /**
   * The queue is created on the first access and shared by every later request from this module
   * instance.
   */
  val requestQueue: RequestQueue by lazy { Volley.newRequestQueue(reactApplicationContext) }

  override fun getName() = "Volley"

  @ReactMethod
  fun fetch(url: String, opts: ReadableMap, promise: Promise) {
    // Matching is case-sensitive, so "get", an unknown string or a missing method all fall back to
    // GET.
    val method = when(opts.getString("method")) {
      "DELETE" -> Request.Method.DELETE
      "GET" -> Request.Method.GET
      "HEAD" -> Request.Method.HEAD
      "OPTIONS" -> Request.Method.OPTIONS
      "PATCH" -> Request.Method.PATCH
      "POST" -> Request.Method.POST
      "PUT" -> Request.Method.PUT
      "TRACE" -> Request.Method.TRACE
      else -> Request.Method.GET
    }

    // Only "no-store" and "no-cache" turn off Volley's cache; any other value, including none,
    // keeps caching on.
    val shouldCache = when(opts.getString("cache")) {
      "no-store" -> false
      "no-cache" -> false
      else -> true
    }

    val listener = Response.Listener<WritableMap> { response -> promise.resolve(response) }
    val errorListener = Response.ErrorListener { error -> promise.reject(error) }
    val request = object: Request<WritableMap>(method, url, errorListener) {
      override fun getHeaders() = hashMapOf<String, String>().apply {
        // The options must contain a headers map, or the !! throws; entries whose values are not
        // strings, such as numbers, are dropped rather than converted.
        opts.getMap("headers")!!.toHashMap().forEach { (key: String, value: Any) ->
          if (value is String) this[key] = value
        }
      }
      override fun getBody() = try {
        // Without a body string no body is sent; the text is encoded with Volley's params
        // encoding.
        opts.getString("body")?.toByteArray(Charset.forName(paramsEncoding))
      } catch (error: UnsupportedEncodingException) {
        null
      }
      override fun deliverResponse(response: WritableMap) {
        listener.onResponse(response)
      }
      override fun parseNetworkResponse(response: NetworkResponse?): Response<WritableMap> {
        val resMap = Arguments.createMap()
        val headerMap = response?.headers ?: emptyMap()
        val headers = Arguments.createMap().apply {
          headerMap.forEach { (key, value) -> putString(key, value) }
        }
        resMap.putMap("headers", headers)
        // With no response, status is written as an explicit null rather than being left out.
        response?.statusCode.apply {
          if (this != null) resMap.putInt("status", this)
          else resMap.putNull("status")
        }
        try {
          val data = response?.data ?: byteArrayOf()
          // The charset is read from the Content-Type header, with Volley's default when none is
          // given.
          val charset = Charset.forName(
            HttpHeaderParser.parseCharset(response?.headers)
          )
          val body = String(data, charset)
          resMap.putString("body", body)
        } catch (error: UnsupportedEncodingException) {
          // The map is still returned below, just without a body key.
          promise.reject(error)
        }
        // The cache entry built from the response headers lets Volley answer later matching
        // requests while caching is on.
        return Response.success(
          resMap, HttpHeaderParser.parseCacheHeaders(response)
        )
      }
    }

    // Caching is set before the request is queued, because the queue reads this flag when the
    // request is added.
    request.setShouldCache(shouldCache)
    requestQueue.add(request)
  }
}
