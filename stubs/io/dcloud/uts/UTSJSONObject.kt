/*
 * Stand-in for the host framework's UTSJSONObject (the framework is not served): a JS object with
 * keyed values. An object literal such as `object : UTSJSONObject() { var errCode: Number = 0 }`
 * exposes its declared properties as keys; a later set of the same key wins.
 */
package io.dcloud.uts

open class UTSJSONObject {
    private val values = LinkedHashMap<String, Any?>()

    /** Keys and values: the literal's declared properties first, then what was set. */
    fun toMap(): LinkedHashMap<String, Any?> {
        val all = LinkedHashMap<String, Any?>()
        var cls: Class<*> = javaClass
        while (cls != UTSJSONObject::class.java) {
            for (field in cls.declaredFields) {
                if (field.isSynthetic || field.name.contains('$') || java.lang.reflect.Modifier.isStatic(field.modifiers)) continue
                field.isAccessible = true
                all.putIfAbsent(field.name, field.get(this))
            }
            cls = cls.superclass
        }
        all.putAll(values)
        return all
    }

    operator fun get(key: String): Any? = if (values.containsKey(key)) values[key] else toMap()[key]

    operator fun set(key: String, value: Any?) {
        values[key] = value
    }

    fun getString(key: String): String? = get(key) as? String
    fun getNumber(key: String): Number? = get(key) as? Number
    fun getBoolean(key: String): Boolean? = get(key) as? Boolean
    fun getJSON(key: String): UTSJSONObject? = get(key) as? UTSJSONObject
    @Suppress("UNCHECKED_CAST")
    fun getArray(key: String): UTSArray<Any?>? = get(key) as? UTSArray<Any?>
}
