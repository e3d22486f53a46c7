// Stand-in for Firebase's realtime database client, whose server can't be had here: it keeps one
// tree of values in memory, shared by everything in this process (the app and the backend stand-in).
// A listener gets the value at its path once it is attached, then again after each change under that
// path, on the main thread, as the real client calls back, until it is removed.
package com.google.firebase.database

import android.os.Handler
import android.os.Looper
import com.google.gson.Gson

@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class IgnoreExtraProperties

class DatabaseError(val message: String)

interface ValueEventListener {
    fun onDataChange(snapshot: DataSnapshot)
    fun onCancelled(error: DatabaseError)
}

class DataSnapshot internal constructor(private val value: Any?) {
    /** Children in key order, which for pushed children is the order they were pushed in. */
    val children: Iterable<DataSnapshot>
        get() = (value as? Map<*, *>)?.entries
            ?.sortedBy { it.key as String }
            ?.map { DataSnapshot(it.value) }
            ?: emptyList()

    fun <T> getValue(valueType: Class<T>): T? =
        value?.let { FirebaseDatabase.gson.fromJson(FirebaseDatabase.gson.toJsonTree(it), valueType) }
}

class FirebaseDatabase private constructor() {
    private val root = mutableMapOf<String, Any?>()
    private val listeners = mutableSetOf<Query>()
    private var pushes = 0L

    val reference: DatabaseReference get() = DatabaseReference(this, emptyList())

    @Synchronized
    internal fun read(path: List<String>): Any? =
        path.fold(root as Any?) { node, key -> (node as? Map<*, *>)?.get(key) }

    internal fun write(path: List<String>, value: Any?) {
        val plain: Any? = value?.let { gson.fromJson(gson.toJsonTree(it), Any::class.java) }
        val affected = synchronized(this) {
            var node = root
            for (key in path.dropLast(1)) {
                @Suppress("UNCHECKED_CAST")
                node = node.getOrPut(key) { mutableMapOf<String, Any?>() } as MutableMap<String, Any?>
            }
            if (plain == null) node.remove(path.last()) else node[path.last()] = plain
            listeners.filter { it.path.isPrefixOf(path) || path.isPrefixOf(it.path) }
        }
        affected.forEach { it.notifyListeners() }
    }

    @Synchronized
    internal fun nextPushKey() = "-%019d".format(++pushes)

    @Synchronized
    internal fun listen(query: Query) {
        listeners.add(query)
    }

    private fun List<String>.isPrefixOf(other: List<String>) = size <= other.size && this == other.subList(0, size)

    companion object {
        internal val gson = Gson()
        internal val instance by lazy { FirebaseDatabase() }
    }
}

open class Query internal constructor(
    internal val database: FirebaseDatabase,
    internal val path: List<String>,
    private val limitLast: Int? = null
) {
    private val valueListeners = mutableListOf<ValueEventListener>()

    fun limitToLast(limit: Int): Query = Query(database, path, limit)

    fun addValueEventListener(listener: ValueEventListener): ValueEventListener {
        synchronized(valueListeners) { valueListeners.add(listener) }
        database.listen(this)
        post(listener, snapshot())
        return listener
    }

    /**
     * Listeners are kept per Query object here, so removing one through a different reference to
     * the same path does not remove it, unlike the real client.
     */
    fun removeEventListener(listener: ValueEventListener) {
        synchronized(valueListeners) { valueListeners.remove(listener) }
    }

    internal fun notifyListeners() {
        val snapshot = snapshot()
        synchronized(valueListeners) { valueListeners.toList() }.forEach { post(it, snapshot) }
    }

    private fun snapshot(): DataSnapshot {
        var value = database.read(path)
        if (limitLast != null && value is Map<*, *>) {
            value = value.entries.sortedBy { it.key as String }.takeLast(limitLast).associate { it.key to it.value }
        }
        return DataSnapshot(value)
    }

    private fun post(listener: ValueEventListener, snapshot: DataSnapshot) {
        Handler(Looper.getMainLooper()).post {
            if (synchronized(valueListeners) { listener in valueListeners }) listener.onDataChange(snapshot)
        }
    }
}

class DatabaseReference internal constructor(database: FirebaseDatabase, path: List<String>) : Query(database, path) {
    fun child(pathString: String): DatabaseReference =
        DatabaseReference(database, path + pathString.split('/').filter { it.isNotEmpty() })

    fun push(): DatabaseReference = child(database.nextPushKey())

    /**
     * Returns nothing here, where the real client returns a Task that completes once the write is
     * acknowledged.
     */
    fun setValue(value: Any?) = database.write(path, value)
}
