/*
 * Caches catalog pages from a CatalogProvider for five minutes per filter and page. A striped
 * mutex serialises fetches for each key, so a waiting request can reuse the earlier result.
 * Synchronized blocks guard the map on their own.
 */
package com.example.movielab.data.catalog

import com.example.movielab.data.model.FilterOptions
import com.example.movielab.data.model.PageResult
import com.example.movielab.data.model.PageTrace
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class CatalogRepository(
    private val provider: CatalogProvider = MacCmsCatalogProvider()
) {

    private data class Key(val filter: FilterOptions, val page: Int)

    private data class Entry(val at: Long, val value: PageResult<CatalogTitle>)

    private val cache = linkedMapOf<Key, Entry>()

    // Striped locks: requests for the same key always share one mutex.
    private val locks = List(16) { Mutex() }

    fun clearCache() {
        synchronized(cache) { cache.clear() }
    }

    suspend fun categories(): List<String> = provider.categories()

    suspend fun page(
        filter: FilterOptions = FilterOptions(),
        page: Int = 1,
        refresh: Boolean = false
    ): PageResult<CatalogTitle> {
        val key = Key(filter, page)
        // Masking the sign bit keeps the index non-negative: hash -5 becomes 2147483643, and
        // 2147483643 % 16 = 11.
        val lock = locks[(key.hashCode() and Int.MAX_VALUE) % locks.size]
        lock.withLock {
            val existing = synchronized(cache) { cache[key] }
            // Entries under five minutes old come back with trace marked fromCache. Refresh skips
            // them but still stores the new result.
            if (!refresh && existing != null && System.currentTimeMillis() - existing.at < 5 * 60_000L) {
                return existing.value.copy(
                    trace = existing.value.trace?.copy(fromCache = true)
                )
            }
            val result = provider.discover(filter, page)
            // A cancelled caller throws here, so a late result is never cached.
            currentCoroutineContext().ensureActive()
            synchronized(cache) {
                cache[key] = Entry(System.currentTimeMillis(), result)
                // Insertion order makes the first key the oldest stored. Overwriting a key keeps
                // its place.
                while (cache.size > 48) cache.remove(cache.keys.first())
            }
            return result
        }
    }
}
