package io

import java.io.InputStream
import java.io.OutputStream

/** Stream helpers. */
object IoUtils {
    /** Copies [input] to [output] through a buffer of [bufferSize] bytes; the number of bytes copied. */
    @JvmStatic
    fun copy(input: InputStream, output: OutputStream, bufferSize: Int): Long {
        val buffer = ByteArray(bufferSize)
        var total = 0L
        while (true) {
            val read = input.read(buffer)
            if (read < 0) return total
            output.write(buffer, 0, read)
            total += read
        }
    }
}
