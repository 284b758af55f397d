// Stand-in for the app runtime that loads the plug-in (io.dcloud.uts): a JS object, and a JS Map
// whose forEach callback gets (value, key).
package io.dcloud.uts

open class UTSJSONObject {
    private val entries = LinkedHashMap<String, Any?>()

    open operator fun set(key: String, value: Any?) {
        entries[key] = value
    }

    open operator fun get(key: String): Any? = entries[key]

    open fun toMap(): Map<String, Any?> {
        val map = Map<String, Any?>()
        entries.forEach { (key, value) -> map.set(key, value) }
        return map
    }
}

open class Map<K, V> {
    private val entries = LinkedHashMap<K, V>()

    open fun set(key: K, value: V): Map<K, V> {
        entries[key] = value
        return this
    }

    open fun get(key: K): V? = entries[key]

    open fun delete(key: K): Boolean = entries.remove(key) != null

    open fun forEach(callback: (value: V, key: K) -> Unit) {
        entries.forEach { (key, value) -> callback(value, key) }
    }
}
