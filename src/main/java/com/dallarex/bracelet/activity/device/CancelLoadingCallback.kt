/*
 * Disconnects the device being connected when the connecting dialog's cancel action runs, by
 * passing its MAC to the activity.
 */
package com.dallarex.bracelet.activity.device

import app.bridge.function.FunctionRegistry

class CancelLoadingCallback(
    name: String,
    private val activity: AddDeviceActivity,
    private val macAddr: String
) : FunctionRegistry.VoidFunction(name) {
    override fun invoke() {
        activity.disconnectDevice(macAddr)
    }
}
