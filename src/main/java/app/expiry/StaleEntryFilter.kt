package app.expiry

class StaleEntryFilter(
    private val now: Long
) : (Map.Entry<Long, Long>) -> Boolean {
    // Entries older than one minute count as stale.
    private fun isStale(entry: Map.Entry<Long, Long>): Boolean {
        // Exactly 60_000 ms old is not stale; e.g. now 100_000, value 40_000 passes.
        return now - entry.value > 60_000
    }

    override fun invoke(entry: Map.Entry<Long, Long>): Boolean {
        return isStale(entry)
    }
}
