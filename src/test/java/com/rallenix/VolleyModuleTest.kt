/*
 * Exercises VolleyModule under Robolectric against a loopback HTTP server, with the bridge's maps
 * shadowed as plain JVM maps. The server logs each request's method, X- headers and body, and
 * replies in UTF-16 with a 60-second cache lifetime.
 */
package com.rallenix

import com.facebook.react.bridge.*
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.junit.*
import org.junit.Assert.assertEquals
import org.junit.runner.RunWith
import org.mockito.ArgumentCaptor
import org.mockito.Mockito.*
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment.getApplication
import org.robolectric.annotation.*
import org.robolectric.shadows.ShadowLooper.idleMainLooper

/** Stand-in for React Native's native bridge maps, which can't load on the JVM. */
@Implements(Arguments::class)
object ShadowArguments {
  @JvmStatic @Implementation fun createMap() = JavaOnlyMap()
}

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [33], shadows = [ShadowArguments::class], instrumentedPackages = ["com.facebook.react.bridge"])
class VolleyModuleTest {
  val seen = mutableListOf<String>()
  val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
    createContext("/") {
      seen += "${it.requestMethod} ${it.requestHeaders.filterKeys { it.startsWith("X-") }} ${it.requestBody.reader().readText()}"
      it.responseHeaders["Content-Type"] = "text/plain; charset=UTF-16"
      it.responseHeaders["Cache-Control"] = "max-age=60"
      it.sendResponseHeaders(if (it.requestURI.path == "/404") 404 else 200, 0)
      // UTF-16 output starts with a byte-order mark, so getting "é" back shows the body is decoded
      // by the declared charset.
      it.responseBody.use { out -> out.write("é".toByteArray(Charsets.UTF_16)) }
    }
    start()
  }
  val url = "http://127.0.0.1:${server.address.port}"
  val module = VolleyPackage().createNativeModules(ReactApplicationContext(getApplication()))
    .single { it.name == "Volley" } as VolleyModule

  @After fun stop() = server.stop(0)

  fun fetch(url: String, vararg opts: Any?) = mock(Promise::class.java).also {
    module.fetch(url, JavaOnlyMap.of(*opts), it)
    // Results arrive on the main looper, so it is drained until the mock records a resolve or
    // reject.
    while (mockingDetails(it).invocations.isEmpty()) idleMainLooper()
  }

  @Test fun postsAndResolvesDecodedResponse() {
    val headers = JavaOnlyMap.of("X-s", "a", "X-n", 1)
    val res = ArgumentCaptor.forClass(JavaOnlyMap::class.java).apply {
      verify(fetch(url, "method", "POST", "headers", headers, "body", "hi")).resolve(capture())
    }.value
    // The integer-valued X-n header is absent from what the server received.
    assertEquals(listOf("POST {X-s=[a]} hi"), seen)
    assertEquals(200, res.getInt("status"))
    // The server's header map keeps only the first letter upper-case, hence the "Cache-control"
    // key.
    assertEquals("max-age=60", res.getMap("headers")!!.getString("Cache-control"))
    assertEquals("é", res.getString("body"))
  }

  @Test fun failuresReject() {
    // Covers an error status, a refused connection on port 1, and a call with no options at all.
    for (p in listOf(fetch("$url/404", "headers", JavaOnlyMap()), fetch("http://127.0.0.1:1", "headers", JavaOnlyMap()), fetch(url)))
      verify(p).reject(any(Throwable::class.java))
  }

  @Test fun cachesUnlessNoStore() {
    // The first null-cache GET reaches the server, the second is served from cache within
    // max-age=60, and the no-store one goes out again: two logged requests, each with an empty
    // body.
    for (cache in listOf(null, null, "no-store")) fetch(url, "headers", JavaOnlyMap(), "cache", cache)
    assertEquals(listOf("GET {} ", "GET {} "), seen)
  }
}
