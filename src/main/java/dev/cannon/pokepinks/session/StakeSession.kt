/*
 * Holds the mutable state of one staked challenge between a challenger and a target, each putting
 * up one Pokemon and moving through the State stages.
 */
package dev.cannon.pokepinks.session

import com.cobblemon.mod.common.pokemon.Pokemon
import java.util.HashSet
import java.util.UUID

class StakeSession(
    val id: String,
    val challenger: UUID,
    val challengerName: String,
    val target: UUID,
    val targetName: String,
) {
    enum class State { AWAITING_ACCEPT, SELECTING, CONFIRMING, BATTLING }

    var state = State.AWAITING_ACCEPT
    var createdAt = System.currentTimeMillis()

    var challengerStake: Pokemon? = null
    var targetStake: Pokemon? = null

    val confirmed = HashSet<UUID>()
    var battleId: UUID? = null
    var resolved = false
    var dead = false
    var battleGoneSince = 0L

    /**
     * Any UUID that is not the challenger is treated as the target, even a stranger, so callers
     * should check involves first.
     */
    fun other(uuid: UUID) = if (uuid == challenger) target else challenger
    fun stakeOf(uuid: UUID) = if (uuid == challenger) challengerStake else targetStake
    fun nameOf(uuid: UUID) = if (uuid == challenger) challengerName else targetName
    fun involves(uuid: UUID) = uuid == challenger || uuid == target
}
