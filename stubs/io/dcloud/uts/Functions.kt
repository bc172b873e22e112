/*
 * Stand-in for the host framework's global UTS functions and the Number/String helpers that its
 * compiler imports (the framework is not served).
 */
package io.dcloud.uts

import android.os.Handler
import android.os.Looper

object console {
    fun log(vararg args: Any?) {
        println(args.joinToString(" ") { if (it is String) it else JSON.stringify(it) })
    }
}

/** Runs callback on the main thread after ms milliseconds. */
fun setTimeout(callback: () -> Unit, ms: Number) {
    Handler(Looper.getMainLooper()).postDelayed({ callback() }, ms.toLong())
}

class Date {
    private val time = System.currentTimeMillis()
    fun valueOf(): Number = time
}

fun numberEquals(a: Number, b: Number): Boolean = a.toDouble() == b.toDouble()

fun _uO(vararg pairs: Pair<String, Any?>): UTSJSONObject = UTSJSONObject().also { obj -> pairs.forEach { obj[it.first] = it.second } }

/** JS parseFloat: the longest leading decimal number, else NaN. */
fun parseFloat(text: String): Number =
    Regex("^[+-]?(\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d+)?").find(text.trim())?.value?.toDouble() ?: Double.NaN

operator fun Number.compareTo(other: Number): Int = toDouble().compareTo(other.toDouble())

operator fun Number.inc(): Number = if (this is Int) this + 1 else toDouble() + 1

fun Any?.toString(radix: Number): String = when (this) {
    is Int, is Long, is Short, is Byte -> java.lang.Long.toString((this as Number).toLong(), radix.toInt())
    is Number -> numberText(this)
    else -> this.toString()
}

fun String.split(separator: String): UTSArray<String> = UTSArray<String>().also { it.addAll(this.split(separator, ignoreCase = false)) }

fun String.toLowerCase(): String = lowercase()

fun String.replace(searchValue: String, replaceValue: String): String {
    val at = indexOf(searchValue)
    return if (at < 0) this else substring(0, at) + replaceValue + substring(at + searchValue.length)
}
