/*
 * Starts a MockWebServer on the host and port parsed from the app's backend_base_url string, so
 * the app reaches it unchanged. It answers each request through the given function and queues the
 * request for await(). before() retries while the port is taken, and await() drains the queue in
 * arrival order.
 */
package com.syterex.app

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.net.BindException
import java.net.InetAddress
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.fail
import org.junit.rules.ExternalResource

/**
 * A MockWebServer on the host and port that the app's settings name, so the app's own clients
 * reach it unchanged. [respond] answers each request by path; every request is recorded.
 */
class BackendRule(private val respond: (RecordedRequest) -> MockResponse = { MockResponse().setBody("{}") }) :
    ExternalResource() {
    var server = MockWebServer()
        private set
    private val seen = LinkedBlockingQueue<RecordedRequest>()
    private val dispatcher = object : Dispatcher() {
        override fun dispatch(request: RecordedRequest): MockResponse = respond(request).also { seen.add(request) }
    }

    override fun before() {
        val url = ApplicationProvider.getApplicationContext<Context>().getString(R.string.backend_base_url).toHttpUrl()
        // Another test run on this machine may hold the port for a while: wait for it.
        val end = System.nanoTime() + TimeUnit.MINUTES.toNanos(5)
        while (true) {
            // A server whose bind failed is shut down and replaced below, so the dispatcher is set
            // again on each fresh one.
            server.dispatcher = dispatcher
            try {
                return server.start(InetAddress.getByName(url.host), url.port)
            } catch (e: BindException) {
                if (System.nanoTime() > end) throw e
                server.shutdown()
                server = MockWebServer()
                Thread.sleep(500)
            }
        }
    }

    override fun after() = server.shutdown()

    /** The next recorded request whose path ends with [suffix] and whose body holds [text]. */
    fun await(suffix: String, text: String = "", seconds: Long = 10): RecordedRequest {
        val end = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds)
        while (System.nanoTime() < end) {
            // Polls in 100 ms steps so the deadline is checked again. A polled request that
            // doesn't match is dropped, so a later await can't find it.
            val r = seen.poll(100, TimeUnit.MILLISECONDS) ?: continue
            // The query string is ignored for the suffix match. The body is cloned so it stays
            // readable for the caller.
            if (r.path!!.substringBefore('?').endsWith(suffix) && r.body.clone().readUtf8().contains(text)) return r
        }
        fail("no request to $suffix with \"$text\"")
        throw AssertionError()
    }
}
