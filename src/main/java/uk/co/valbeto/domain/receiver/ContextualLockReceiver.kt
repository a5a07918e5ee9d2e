/*
 * A broadcast receiver that runs the supplied screenTurnedOff callback on every broadcast,
 * ignoring the context and intent.
 */
package uk.co.valbeto.domain.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class ContextualLockReceiver(
    private val screenTurnedOff: () -> Unit
) : BroadcastReceiver() {

    override fun onReceive(ctx: Context?, intent: Intent?) {

        screenTurnedOff.invoke()

    }

}
