package com.assaabloy.mobilekeys.api.internal

import java.util.Collections

/**
 * Cache of the members and classes that the engine's hidden-string code looks up by reflection.
 * The files read the one member cache under four names. A class is asked for by a numeric id that
 * stands for a hidden name: the resolver cannot resolve it and says so (hidden strings are not decoded).
 */
object ReflectionCache {

    @JvmField
    val cache: MutableMap<Any?, Any?> = Collections.synchronizedMap(HashMap())

    @JvmField
    val methods: MutableMap<Any?, Any?> = cache

    @JvmField
    val methodCache: MutableMap<Any?, Any?> = cache

    @JvmField
    val members: MutableMap<Any?, Any?> = cache

    private val classes: MutableMap<Triple<Int, Char, Int>, Any> = Collections.synchronizedMap(HashMap())

    @JvmStatic
    fun loadClass(id: Int, key: Char, length: Int): Any =
        classes.getOrPut(Triple(id, key, length)) { resolve(id, length) }

    @JvmStatic
    fun resolveClass(id: Int, key: Char, length: Int): Any = loadClass(id, key, length)

    @JvmStatic
    fun findClass(id: Int, key: Char, length: Int): Any = loadClass(id, key, length)

    private fun resolve(id: Int, length: Int): Any =
        throw UnsupportedOperationException(
            "class id $id stands for a hidden name of $length characters: hidden strings are not decoded")
}
