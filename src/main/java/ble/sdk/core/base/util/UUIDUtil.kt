/*
 * Holds the fixed identifiers used to find the command service and its characteristics after
 * discovery, plus a formatter that shows raw packets as text.
 */
package ble.sdk.core.base.util

import java.util.UUID

/**
 * UUIDs of the bracelet's command service: commands are written to UUID_WRITE, replies arrive as
 * notifications on NOTIFY once its client configuration DESCRIPTOR is written.
 */
object UUIDUtil {
    /**
     * JvmField exposes these as plain static fields to Java callers, with no getter.
     */
    @JvmField
    val UUID_SERVICE: UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e")
    @JvmField
    val UUID_WRITE: UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e")
    @JvmField
    val NOTIFY: UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e")
    @JvmField
    val DESCRIPTOR: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
}

/**
 * Bytes as upper-case hex pairs separated by spaces, e.g. "01 A2".
 */
fun ByteArray.toHexString(): String = joinToString(" ") { String.format("%02X", it) }
