/*
 * Stand-in for the host framework's UTSArray (the framework is not served): a JS array over a list.
 */
package io.dcloud.uts

open class UTSArray<E> : ArrayList<E>() {
    val length: Number get() = size

    fun push(vararg items: E): Number {
        addAll(items)
        return size
    }

    operator fun get(index: Number): E = get(index.toInt())

    fun some(callback: (E, Number) -> Boolean): Boolean {
        for (i in 0 until size) {
            if (callback(get(i), i)) return true
        }
        return false
    }

    fun find(predicate: (E) -> Boolean): E? = firstOrNull(predicate)

    fun splice(start: Number, deleteCount: Number): UTSArray<E> {
        val removed = UTSArray<E>()
        val from = start.toInt()
        // Unlike JS splice, a negative start is not counted from the end; removeAt throws on it.
        repeat(minOf(deleteCount.toInt(), size - from)) { removed.add(removeAt(from)) }
        return removed
    }

    companion object {
        fun <T> fromNative(list: List<T>): UTSArray<T> = UTSArray<T>().also { it.addAll(list) }
    }
}

fun <T> _uA(vararg items: T): UTSArray<T> = UTSArray<T>().also { it.addAll(items) }
