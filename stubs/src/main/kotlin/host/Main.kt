// The stand-in Minecraft server's start (not the real server): loads the plugin jar named by the
// first argument, enables it, ticks 20 times a second and dispatches each console line as a
// command until `stop`.
package host

import java.io.File
import java.net.URLClassLoader
import java.util.concurrent.LinkedBlockingQueue

fun main(args: Array<String>) {
    val jar = File(args.getOrNull(0) ?: error("usage: java -jar stubs-host.jar <plugin.jar> [server folder]"))
    val root = File(args.getOrNull(1) ?: "run")
    System.setProperty("java.util.logging.SimpleFormatter.format", "[%1\$tT %4\$s] [%3\$s] %5\$s%6\$s%n")
    val server = StandInServer()
    server.createWorld("world")
    server.createWorld("world_nether")
    val loader = URLClassLoader(arrayOf(jar.toURI().toURL()), StandInServer::class.java.classLoader)
    val plugin = server.loadPlugin(loader, File(root, "plugins"))
    server.logger.info("Done: ${plugin.name} enabled. Type a command, or stop.")

    val lines = LinkedBlockingQueue<String>()
    Thread({ generateSequence(::readLine).forEach(lines::put); lines.put("stop") }, "Console").apply { isDaemon = true }.start()
    val started = ArrayDeque<Long>()
    while (true) {
        val tickStart = System.nanoTime()
        val line = lines.poll()
        if (line?.trim() == "stop") break
        if (line != null && line.isNotBlank()) server.dispatchCommand(server.console, line)
        server.tick()
        started.addLast(tickStart)
        while (started.size > 1200) started.removeFirst()
        if (started.size > 1) {
            // Only the first entry is measured, over at most 1200 tick starts (about a minute at
            // 20 a second); the 5 and 15 minute values stay at 20.0, while a real server averages
            // each over its span.
            server.tps[0] = minOf(20.0, (started.size - 1) * 1e9 / (tickStart - started.first()))
        }
        val sleep = 50_000_000L - (System.nanoTime() - tickStart)
        if (sleep > 0) Thread.sleep(sleep / 1_000_000, (sleep % 1_000_000).toInt())
    }
    server.disablePlugins()
    server.logger.info("Stopped")
}
