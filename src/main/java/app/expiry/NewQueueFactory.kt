/*
 * Function object that maps any Long key to a new, empty ConcurrentLinkedQueue of Bucket.
 */
package app.expiry

import java.util.concurrent.ConcurrentLinkedQueue

object NewQueueFactory : (Long) -> ConcurrentLinkedQueue<Bucket> {
    /**
     * The key is ignored, and each call builds a separate queue, so no two keys share one.
     */
    private fun createQueue(key: Long): ConcurrentLinkedQueue<Bucket> {
        return ConcurrentLinkedQueue()
    }

    override fun invoke(key: Long): ConcurrentLinkedQueue<Bucket> {
        return createQueue(key)
    }
}
