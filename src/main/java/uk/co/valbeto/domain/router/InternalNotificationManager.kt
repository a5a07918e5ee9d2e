/*
 * Holds a process-wide registry of callbacks keyed by string id, and notifyListeners sends a
 * notification type and a Bundle to every registered callback. The ConcurrentHashMap lets
 * registration and removal happen while another thread iterates.
 */
package uk.co.valbeto.domain.router

import android.os.Bundle
import java.util.concurrent.ConcurrentHashMap

import uk.co.valbeto.domain.enumeration.InternalNotificationTypeEnum

object InternalNotificationManager {

    var listeners = ConcurrentHashMap<String, (Bundle, InternalNotificationTypeEnum) -> Unit>()

    fun registerNotificationListener(id: String, closure: (Bundle, InternalNotificationTypeEnum) -> Unit) {
        // Registering an id that is already present replaces its earlier callback.
        listeners[id] = closure
    }

    fun unregisterNotificationListener(id: String) {

        try {

            listeners.remove(id)

        } catch(_ : Exception) {

            // Do nothing.

        }

    }

    /**
     * Every listener receives the same Bundle instance.
     */
    fun notifyListeners(type: InternalNotificationTypeEnum, bundle: Bundle) {

        listeners.forEach { entry ->

            entry.value.invoke(bundle, type)

        }

    }

    fun notifyListeners(type: InternalNotificationTypeEnum) {

        listeners.forEach { entry ->

            entry.value.invoke(Bundle(), type)

        }

    }

}
