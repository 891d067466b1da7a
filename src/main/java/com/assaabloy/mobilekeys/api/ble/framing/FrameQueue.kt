package com.assaabloy.mobilekeys.api.ble.framing

import java.io.ByteArrayOutputStream

/** Collects the frames of a message from the reader until it is complete. */
class FrameQueue {

    private val frames = ArrayList<BleFrame>()

    fun enqueue(frame: BleFrame) {
        frames.add(frame)
    }

    /** The payloads of the queued frames joined in order; the queue is left empty. */
    fun drain(): ByteArray {
        val out = ByteArrayOutputStream()
        for (frame in frames) {
            out.write(frame.payload())
        }
        frames.clear()
        return out.toByteArray()
    }

    fun clear() {
        frames.clear()
    }

    /** A message is complete with a single frame, or with its last frame after the others. */
    private fun isComplete(): Boolean {
        val last = frames.lastOrNull() ?: return false
        return last.type() == BleFrame.FrameType.SINGLE || last.type() == BleFrame.FrameType.LAST
    }

    companion object {

        /** Whether the queue in args[0] holds a complete message (the selector values are not read). */
        @JvmStatic
        fun isComplete(args: Array<Any?>, selector: Int, check: Int, hash: Int): Any =
            (args[0] as FrameQueue).isComplete()
    }
}
