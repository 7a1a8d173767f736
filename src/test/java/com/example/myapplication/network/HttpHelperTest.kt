/*
 * Starts a JDK HttpServer on a free loopback port and posts JSON through
 * HttpHelper.sendPostRequest, blocking until the callback reports. A 200 response should give true
 * and a 500 response false. A port with no listener and an empty URL should also give false.
 */
package com.example.myapplication.network

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HttpHelperTest {

  private fun post(url: String, json: String): Boolean? {
    // The callback may run on another thread; this one-slot queue carries its result back.
    val result = ArrayBlockingQueue<Boolean>(1)
    HttpHelper.sendPostRequest(url, json) { result.put(it) }
    // poll returns null if no callback arrives within 10 s.
    return result.poll(10, TimeUnit.SECONDS)
  }

  @Test
  fun postsJsonAndReportsWhetherTheServerTookIt() {
    val received = ArrayBlockingQueue<String>(2)
    // Port 0 lets the system choose a free port.
    val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    server.createContext("/") { exchange ->
      received.put(exchange.requestMethod + " " + exchange.requestHeaders.getFirst("Content-Type") + " " +
        exchange.requestBody.readBytes().decodeToString())
      val status = if (exchange.requestURI.path == "/fail") 500 else 200
      // A length of 2 matches the "ok" body.
      exchange.sendResponseHeaders(status, 2)
      exchange.responseBody.use { it.write("ok".toByteArray()) }
    }
    server.start()
    val base = "http://127.0.0.1:${server.address.port}"
    try {
      assertEquals(true, post("$base/ecg", """{"lead":"II"}"""))
      assertEquals("""POST application/json {"lead":"II"}""", received.poll())
      assertEquals(false, post("$base/fail", "{}"))
    } finally {
      server.stop(0)
    }

    // Binding and then closing a socket yields a port with nothing listening on it.
    val closedPort = ServerSocket(0).use { it.localPort }
    assertEquals(false, post("http://127.0.0.1:$closedPort/", "{}"))
    assertEquals(false, post("", "{}"))
  }
}
