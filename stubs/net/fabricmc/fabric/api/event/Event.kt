// Stand-in for Fabric API's event: it holds the registered callbacks, which the host calls.
package net.fabricmc.fabric.api.event

import java.util.concurrent.CopyOnWriteArrayList

class Event<T> {
    val listeners = CopyOnWriteArrayList<T>()

    init {
        ALL += this
    }

    fun register(listener: T) { listeners += listener }

    companion object {
        private val ALL = CopyOnWriteArrayList<Event<*>>()

        /** A booting host starts with no callbacks from an earlier boot. */
        fun clearAll() = ALL.forEach { it.listeners.clear() }
    }
}
