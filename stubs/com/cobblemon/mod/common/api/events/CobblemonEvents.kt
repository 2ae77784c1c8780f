// Stand-in for the Pokemon mod's events: observables holding subscribed handlers, which the host
// emits to.
package com.cobblemon.mod.common.api.events

import com.cobblemon.mod.common.api.Priority
import com.cobblemon.mod.common.api.events.battles.BattleVictoryEvent
import java.util.concurrent.CopyOnWriteArrayList

class EventObservable<T> {
    val handlers = CopyOnWriteArrayList<(T) -> Unit>()

    /**
     * Priority is ignored here, unlike Cobblemon.
     */
    fun subscribe(priority: Priority = Priority.NORMAL, handler: (T) -> Unit) { handlers += handler }
    fun emit(event: T) = handlers.forEach { it(event) }
}

object CobblemonEvents {
    val BATTLE_VICTORY = EventObservable<BattleVictoryEvent>()
}
