package app.pool

import pooled.PooledItem

/**
 * Typical Object Pooling implementation
 */
class ObjectPool<T : Any> {

    /**
     * Slots from 0 up to size hold pooled items, and the slots from size onward are null.
     */
    private val items: Array<Any?>

    /** Number of items currently in this pool */
    private var size: Int = 0

    /**
     * Creates a pool with 256 as the maximum limit
     */
    constructor() {
        this.items = arrayOfNulls<Any>(256)
    }

    /**
     * Creates a pool with a max limit
     *
     * @param maxPoolSize the maximum number of pooled items, must be positive
     */
    constructor(maxPoolSize: Int) {
        if (maxPoolSize <= 0) {
            throw IllegalArgumentException("The max pool size must be > 0")
        }
        this.items = arrayOfNulls(maxPoolSize)
    }

    /**
     * Retrieves an cached item
     *
     * @return cached item or null
     */
    fun acquire(): T? {
        var item: T? = null
        if (size > 0) {
            val lastPooledIndex = size - 1
            // The most recently released item is handed out first, and its slot is cleared so the
            // pool keeps no reference to it.
            item = items[lastPooledIndex] as T
            items[lastPooledIndex] = null
            size--
        }
        return item
    }

    fun release(instance: PooledItem?) {
        var size = size
        // When the pool is full, the instance is dropped without notice.
        if (size < items.size) {
            items[size] = instance
            size++
        }
        this.size = size
    }

    /**
     * The identity scan costs O(size) and throws on a duplicate rather than storing it twice; it
     * returns false when the pool is full.
     */
    fun releaseIfAbsent(instance: T): Boolean {
        for (i in 0 until size) {
            if (items[i] === instance) {
                throw IllegalStateException("Already in the pool!")
            }
        }
        if (size < items.size) {
            items[size] = instance
            size++
            return true
        } else {
            return false
        }
    }

}
