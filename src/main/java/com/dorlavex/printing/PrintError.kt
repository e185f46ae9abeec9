/*
 * Pairs a PrintErrorCode with a failure message, and the companion builds the common failures with
 * fixed texts. PrinterModule rejects with the code's name, which lets JavaScript tell these cases
 * apart.
 */
package com.dorlavex.printing

/**
 * A printing failure with the code that tells JS what went wrong.
 */
class PrintError(val code: PrintErrorCode, message: String) : Exception(message) {

    companion object {
        fun bluetoothDisabled() =
            PrintError(PrintErrorCode.BLUETOOTH_DISABLED, "Bluetooth is disabled")

        fun deviceNotFound(address: String) =
            PrintError(PrintErrorCode.DEVICE_NOT_FOUND, "Device not found: $address")

        fun bluetoothPermission() =
            PrintError(PrintErrorCode.BLUETOOTH_PERMISSION, "Missing Bluetooth permission")

        fun sendFailed(address: String, reason: String) =
            PrintError(PrintErrorCode.SEND_FAILED, "Failed to send to $address: $reason")
    }
}
