// Backend stand-in for the app's server (REST + socket.io + web pages/images on one port), written from
// the app's calls. Start in-process with Backend.start(port) (0 = a free port), or from the command
// line: main(port) prints "backend listening on http://127.0.0.1:<port>" and blocks.
package com.elravik.backend

import com.google.gson.GsonBuilder
import org.eclipse.jetty.server.Server
import org.eclipse.jetty.server.ServerConnector
import org.eclipse.jetty.servlet.ServletContextHandler
import org.eclipse.jetty.servlet.ServletHolder
import java.io.File
import javax.servlet.MultipartConfigElement
import javax.servlet.http.HttpServlet
import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse

class Backend private constructor(private val server: Server, val port: Int) {
    val url = "http://127.0.0.1:$port"

    fun stop() = server.stop()

    companion object {
        /** Seed data: -Delravik.backend.seed=<file>, else stubs/backend/seed.json under the working directory or a parent. */
        private fun seedFile(): File {
            System.getProperty("elravik.backend.seed")?.let { return File(it) }
            var dir: File? = File("").absoluteFile
            while (dir != null) {
                val f = File(dir, "stubs/backend/seed.json")
                if (f.isFile) return f
                dir = dir.parentFile
            }
            error("stubs/backend/seed.json not found; set -Delravik.backend.seed")
        }

        @JvmStatic
        fun start(port: Int): Backend {
            System.setProperty("java.awt.headless", "true")
            System.setProperty("org.eclipse.jetty.util.log.announce", "false")
            System.setProperty("org.eclipse.jetty.LEVEL", "WARN")
            val server = Server()
            val connector = ServerConnector(server).apply { host = "127.0.0.1"; this.port = port }
            server.addConnector(connector)
            connector.open()
            val url = "http://127.0.0.1:${connector.localPort}"
            val gson = GsonBuilder().create()
            val store = Store(seedFile(), url)
            val sockets = Sockets(store, gson)
            val rest = Rest(store, sockets, gson)
            val context = ServletContextHandler(ServletContextHandler.NO_SESSIONS)
            context.addServlet(ServletHolder(object : HttpServlet() {
                override fun service(req: HttpServletRequest, resp: HttpServletResponse) = sockets.handle(req, resp)
            }), "/socket.io/*")
            val http = ServletHolder(object : HttpServlet() {
                override fun service(req: HttpServletRequest, resp: HttpServletResponse) = rest.handle(req, resp)
            })
            http.registration.setMultipartConfig(MultipartConfigElement(System.getProperty("java.io.tmpdir")))
            context.addServlet(http, "/")
            server.handler = context
            server.start()
            return Backend(server, connector.localPort)
        }

        @JvmStatic
        fun main(args: Array<String>) {
            val backend = start(args.getOrNull(0)?.toIntOrNull() ?: 0)
            println("backend listening on ${backend.url}")
            backend.server.join()
        }
    }
}
