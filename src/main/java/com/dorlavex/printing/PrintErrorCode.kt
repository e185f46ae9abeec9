package com.dorlavex.printing

/**
 * The codes that a PrintError carries; JS receives their names as the rejection code.
 */
enum class PrintErrorCode {
    BLUETOOTH_NOT_SUPPORTED,
    BLUETOOTH_DISABLED,
    DEVICE_NOT_FOUND,
    BLUETOOTH_PERMISSION,
    CONNECTION_FAILED,
    SEND_FAILED,
}
