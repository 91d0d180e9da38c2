/*
 * Runs a TPS-command group from the menu: at 12.5 TPS only the group whose min-tps is above that
 * fires, each command after its own delay and the group again every interval. Switching it off
 * from the menu stops all further commands.
 */
package app.expiry

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class TpsCommandsTest : PluginHarness() {
    @Test
    fun `a group under its TPS runs its commands by delay and interval, the menu toggle starts and stops it`() {
        start("config_tps.yml" to """
            tps-commands:
              enabled: false
              groups:
                - name: low
                  min-tps: 18.0
                  interval-ticks: 100
                  commands:
                    - command: "say low {tps}"
                      delay-ticks: 0
                    - command: "say later"
                      delay-ticks: 10
                - name: calm
                  min-tps: 5.0
                  interval-ticks: 20
                  commands:
                    - command: "say never"
            """.trimIndent())
        // 12.5 is under 18.0, so low runs, and over 5.0, so calm never does.
        server.tps = doubleArrayOf(12.5, 12.5, 12.5)
        val said = server.console.received
        val steve = player()
        server.dispatchCommand(steve, "sb")
        // The file has tps-commands off; slot 22 switches them on.
        click(steve, 22)

        // Ticks 100 and 110 bring the two commands of low; tick 200 brings the second round, whose
        // "later" comes at 210, making four lines.
        server.tick(100)
        assertEquals(listOf("[CONSOLE] low 12.50"), said)
        server.tick(10)
        assertEquals(listOf("[CONSOLE] low 12.50", "[CONSOLE] later"), said)
        server.tick(80) // tick 190: the interval has not passed
        assertEquals(2, said.size)
        server.tick(20)
        assertEquals(4, said.size)

        Thread.sleep(260)
        click(steve, 22)
        assertNull(plugin.tpsCommandRunner)
        // After the toggle no command runs in 300 ticks, more than one full interval.
        server.tick(300)
        assertEquals(4, said.size)
    }
}
