/*
 * Collection helpers for converting lists between strings, ints and ArrayList, joining them with
 * commas, predicate-based lookup and insertion, and picking a random element.
 */
package com.dradavex.miraplace.extensions

import java.util.Random

/**
 * For example, ["a","b","c"] gives "a,b,c", and an empty list gives "".
 */
fun List<String>.arrayListToCommaSeparatedString(): String {
    val sb = StringBuilder("")
    for (i in 0 until this.size) {
        sb.append(get(i))
        if (i + 1 != this.size) {
            sb.append(",")
        }
    }
    return sb.toString()
}

fun List<Int>.toStringList(): List<String> {
    val result = mutableListOf<String>()
    this.forEach {
        result.add(it.toString())
    }
    return result
}

fun List<String>.toIntList(): List<Int> {
    val result = mutableListOf<Int>()
    this.forEach {
        // toInt throws NumberFormatException on any non-numeric entry.
        result.add(it.toInt())
    }
    return result
}

fun <T> List<T>.toArrayList(): ArrayList<T> {
    val result = arrayListOf<T>()
    this.forEach {
        result.add(it)
    }
    return result
}

fun List<*>?.isNullOrEmpty(): Boolean {
    if (this == null) {
        return true
    }
    if (this.isEmpty()) {
        return true
    }
    return false
}

fun <T> List<T>.contains(condition: (T) -> Boolean): Boolean {
    return this.any(condition)
}

/**
 * The item is added only when no existing element satisfies condition, and item itself is not
 * tested.
 */
fun <T> MutableList<T>.addUnique(item: T, condition: (T) -> Boolean) {
    if (contains(condition)) {
        return
    }
    add(item)
}

fun <T> List<T>.randomPick(): T? {
    return if (this.isNotEmpty()) {
        get(Random().nextInt(this.size))
    } else {
        null
    }
}
