/*
 * Caches the first creator result with double-checked locking, so later calls return it without
 * locking and ignore their argument.
 */
package com.zaldarix.zaldarix

open class LazyValue<T, A>(creator: (arg: A) -> T) {
    private var creator: ((arg: A) -> T)? = creator

    @Volatile
    private var cachedValue: T? = null

    fun getValue(arg: A): T {
        cachedValue?.let { return it }

        val result = synchronized(this) {
            cachedValue?.let { return it }

            val local = creator!!.invoke(arg)

            cachedValue = local
            creator = null

            local
        }

        return result
    }
}
