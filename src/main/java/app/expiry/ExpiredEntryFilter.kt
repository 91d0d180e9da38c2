/*
 * Predicate over map entries that reports true when an entry's timestamp is older than the owner's
 * timeout, measured from a fixed now.
 */
package app.expiry

class ExpiredEntryFilter(
    private val now: Long,
    private val owner: RedstoneLimiter
) : (Map.Entry<Long, TimedEntry>) -> Boolean {
    private fun isExpired(entry: Map.Entry<Long, TimedEntry>): Boolean {
        // The comparison is strict: now 1000, timestamp 900, timeout 100 gives age 100, which is
        // not expired.
        return now - entry.value.timestamp() > RedstoneLimiter.timeoutOf(owner)
    }

    override fun invoke(entry: Map.Entry<Long, TimedEntry>): Boolean {
        return isExpired(entry)
    }
}
