package com.jalriro.businessmanager.ui.auth

import com.jalriro.businessmanager.ui.cloud.CloudAccountViewModel
import kotlinx.coroutines.flow.FlowCollector

/** Relance la vérification du compte à chaque émission du flux. */
internal class VerifyPhaseCollector(
    private val vm: CloudAccountViewModel,
    private val deviceName: String,
) : FlowCollector<Unit> {
    /**
     * The emitted Unit carries no data; each emission only times another verification check.
     */
    override suspend fun emit(value: Unit) {
        vm.checkVerification(deviceName)
    }
}
