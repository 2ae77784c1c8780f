/*
 * Runs each PokePinks stake battle from challenge to settlement. A challenge enters the pending
 * map and moves through AWAITING_ACCEPT, SELECTING and CONFIRMING as accepts, stake picks and
 * confirmations arrive. startBattle then writes both stakes to storage as ESCROWED rows before
 * taking them out of the parties, and starts a one-on-one battle. The session then moves from
 * pending, keyed by session id, to battling, keyed by battle id. A victory event, a mid-battle
 * disconnect, a battle that vanishes or a failed start each settle it through runSettlement, with
 * the resolved flag stopping a second settlement; tick retries failed writes, times out pre-battle
 * sessions and drains delayed join deliveries, and recoverOnStart refunds escrow left ESCROWED by
 * an earlier run.
 */
package dev.cannon.pokepinks.session

import com.cobblemon.mod.common.api.events.battles.BattleVictoryEvent
import com.cobblemon.mod.common.api.storage.party.PlayerPartyStore
import com.cobblemon.mod.common.battles.BattleBuilder
import com.cobblemon.mod.common.battles.BattleFormat
import com.cobblemon.mod.common.battles.BattleRegistry
import com.cobblemon.mod.common.pokemon.Pokemon
import com.cobblemon.mod.common.util.isInBattle
import com.cobblemon.mod.common.util.party

import dev.cannon.pokepinks.battle.TransferService
import dev.cannon.pokepinks.config.PokePinksConfig
import dev.cannon.pokepinks.gui.PinksGuis
import dev.cannon.pokepinks.storage.AuditRecord
import dev.cannon.pokepinks.storage.EscrowRecord
import dev.cannon.pokepinks.storage.PendingDelivery
import dev.cannon.pokepinks.storage.PendingRemoval
import dev.cannon.pokepinks.storage.StorageBackend
import dev.cannon.pokepinks.util.Perms
import dev.cannon.pokepinks.util.Texts

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.abs

import net.minecraft.class_124
import net.minecraft.class_2561
import net.minecraft.class_3222
import net.minecraft.server.MinecraftServer

import org.slf4j.LoggerFactory

/**
 * The heart of PokePinks. Owns:
 *
 *  - challenge/accept/deny lifecycle
 *  - stake selection + level-band validation
 *  - both-confirm gate
 *  - the ESCROW WRITE that moves stakes out of party before battle
 *  - SETTLEMENT (winner takes all loser's, loser loses own)
 *  - disconnect/draw/crash REFUND paths and pre-battle timeouts
 *  - cooldown gating, blocked species, strikes
 */
class SessionManager(
    private val configProvider: () -> PokePinksConfig,
    private val storageAvailable: () -> Boolean,
    private val storage: StorageBackend,
    private val transfer: TransferService
) {
    private val logger = LoggerFactory.getLogger("pokepinks")
    /**
     * Calls the provider on every access, so each read sees whatever the provider returns at that
     * moment; isBlockedSpecies copies it into a local so all its checks use one snapshot.
     */
    private val config get() = configProvider()

    /**
     * A live session sits in at most one of these maps: pending until startBattle succeeds, then
     * battling; abort, settlement and disconnect handling remove it.
     */
    private val pending = ConcurrentHashMap<String, StakeSession>()   // sessionId -> session, pre-battle
    private val battling = ConcurrentHashMap<UUID, StakeSession>()    // battleId -> session

    /**
     * A settlement that must commit to storage. A failed write is queued here and
     * retried each tick; if it never lands, the escrow rows stay ESCROWED and the
     * startup recovery sweep refunds both stakes.
     */
    private class Settlement(
        val sessionId: String,
        val write: () -> Unit,
        val after: (MinecraftServer) -> Unit,
        var attempts: Int = 0
    )

    /**
     * Holds settlements whose storage write threw. runSettlement adds to it and tick drains it. It
     * is a plain ArrayList, so every access synchronizes on the list itself.
     */
    private val retrySettles = ArrayList<Settlement>()
    /**
     * Counts total attempts including the first: failures 1 to 59 requeue, and the 60th failure
     * logs and drops the settlement, leaving recovery to the next startup.
     */
    private val MAX_SETTLE_ATTEMPTS = 60  // one retry per tick before giving up

    /**
     * Linear scan that checks pre-battle sessions before battling ones and returns null when the
     * player is in neither.
     */
    private fun sessionFor(uuid: UUID) =
        pending.values.find { it.involves(uuid) } ?: battling.values.find { it.involves(uuid) }

    fun isBlockedSpecies(pokemon: Pokemon): Boolean {
        // Labels are lowercased before matching, so a label of "Legendary" still counts.
        val labels = pokemon.species.labels.map { it.lowercase() }
        val cfg = config
        if (cfg.blockLegendaries && labels.contains("legendary")) return true
        if (cfg.blockMythicals && labels.contains("mythical")) return true
        // Ultra beasts match either the underscore or the hyphen spelling of the label.
        if (cfg.blockUltraBeasts && labels.any { it == "ultra_beast" || it == "ultra-beast" }) return true
        val idKey = pokemon.species.resourceIdentifier.method_12832()
        // Only the blacklist entries are lowercased; the value from method_12832() is compared as
        // returned.
        return cfg.speciesBlacklist.map { it.lowercase() }.contains(idKey)
    }

    // ---------------------------------------------------------------- challenge

    fun challenge(challenger: class_3222, target: class_3222) {
        // Both sides are preflighted before any session exists. The challenger's own failure is
        // shown as-is.
        preflight(challenger)?.let {
            challenger.method_43496(Texts.msg(it, class_124.field_1061))
            return
        }
        // The target's failure is prefixed with the target's name, so the challenger can tell
        // whose check failed.
        preflight(target)?.let {
            challenger.method_43496(Texts.msg("${target.method_5477().string}: $it", class_124.field_1061))
            return
        }
        // This check runs after both preflights, so a self-challenge that also fails preflight
        // reports the preflight reason instead.
        if (challenger.method_5667() == target.method_5667()) {
            challenger.method_43496(Texts.msg("You can't race yourself for pinks.", class_124.field_1061))
            return
        }
        // The random UUID string is both the pending-map key and the prefix of every delivery and
        // removal id built at settlement.
        val session = StakeSession(
            UUID.randomUUID().toString(),
            challenger.method_5667(), challenger.method_5477().string,
            target.method_5667(), target.method_5477().string
        )
        // If the target never responds, tick's timeout aborts the session once
        // challengeTimeoutSeconds have passed since its createdAt.
        pending[session.id] = session
        challenger.method_43496(
            Texts.msg("Challenge sent to ${target.method_5477().string}. Waiting for them to accept...", class_124.field_1054)
        )
        // The buttons run the same accept and deny commands a player could type.
        target.method_43496(
            Texts.PREFIX.method_27661()
                .method_10852(Texts.raw("${challenger.method_5477().string} challenges you to PokePinks! ", class_124.field_1076))
                .method_10852(Texts.raw("Winner takes the loser's Pokemon. ", class_124.field_1080))
                .method_10852(Texts.clickable("[ACCEPT]", "/pokepinks accept", "Accept the PokePinks challenge", class_124.field_1060))
                .method_10852(class_2561.method_43470(" "))
                .method_10852(Texts.clickable("[DENY]", "/pokepinks deny", "Deny the challenge", class_124.field_1061))
        )
    }

    /** Returns a reason string if the player can't start/join a session, else null. */
    private fun preflight(player: class_3222): String? {
        // Checked first and outside the try, so no storage call is made while storage is reported
        // offline.
        if (!storageAvailable()) return "PokePinks is temporarily unavailable (storage offline). Tell staff."
        // The order decides which reason the player sees: permission, ban, existing session, live
        // battle, empty party, then cooldown. The ban and cooldown checks read storage and may
        // throw into the catch below.
        try {
            if (!Perms.canUse(player)) return "You don't have permission to use PokePinks."
            if (storage.isBanned(player.method_5667().toString())) return "You are banned from PokePinks battles."
            if (sessionFor(player.method_5667()) != null) return "Already in a PokePinks session."
            if (player.isInBattle()) return "You can't start PokePinks while in a battle."
            // Rejects only an empty party. Blocked species are filtered later, when the stake is
            // picked.
            if (player.party().occupied() == 0) return "You need at least one Pokemon."
            val cd = cooldownRemaining(player)
            if (cd > 0) return "PokePinks cooldown: ${cd}s remaining."
        } catch (e: Exception) {
            // Storage errors are reported to the player instead of thrown.
            logger.error("PokePinks preflight storage error", e)
            return "PokePinks is temporarily unavailable (storage error). Tell staff."
        }
        return null
    }

    private fun cooldownRemaining(player: class_3222): Long {
        // The first rank in config order whose permission the player holds wins, so list order
        // sets priority. With no match the default cooldown applies.
        val rank = config.cooldownRanks.firstOrNull { Perms.has(player, it.permission) }
        val cd = rank?.seconds ?: config.defaultCooldownSeconds
        val last = storage.lastBattle(player.method_5667().toString())
        val now = System.currentTimeMillis() / 1000
        // Times are in seconds. Example: a 300 s cooldown with the last battle 120 s ago returns
        // 180; with the last battle 400 s ago it gives -100, clamped to 0.
        return (cd - (now - last)).coerceAtLeast(0)
    }

    // ---------------------------------------------------------------- accept/deny

    fun accept(player: class_3222, server: MinecraftServer) {
        // Matches only a session that targets this player and is still awaiting acceptance, so a
        // challenger cannot accept their own challenge.
        val session = pending.values.find { it.target == player.method_5667() && it.state == StakeSession.State.AWAITING_ACCEPT }
        if (session == null) { player.method_43496(Texts.msg("No pending challenge.", class_124.field_1061)); return }
        val challenger = server.method_3760().method_14602(session.challenger)
        // A null lookup for the challenger aborts the challenge instead of leaving it pending.
        if (challenger == null) { abort(server, session, "Challenger went offline."); return }
        session.state = StakeSession.State.SELECTING
        session.createdAt = System.currentTimeMillis() // restart timeout for stake selection
        // Open stake pickers for both sides.
        for (p in listOf(challenger, player)) {
            p.method_43496(Texts.msg("Pick the Pokemon you're staking. Choose carefully.", class_124.field_1054))
            if (config.guiEnabled) {
                // The picker gets isBlockedSpecies as its filter, with a pick callback routed to
                // onStakePicked and a back-out callback routed to abort. Both targets check the
                // session's flags, so late callbacks from a stale screen do nothing.
                PinksGuis.openStakeSelect(p, { pk -> isBlockedSpecies(pk) }, { picker, pokemon ->
                    onStakePicked(server, session, picker, pokemon)
                }, { aborter -> abort(server, session, "${aborter.method_5477().string} backed out.") })
            } else {
                // Without the GUI, both players go on through stakeBySlot and confirmByCommand.
                p.method_43496(Texts.msg("GUI disabled — use /pokepinks stake <slot 1-6>.", class_124.field_1080))
            }
        }
    }

    fun deny(player: class_3222, server: MinecraftServer) {
        // Denial works only while awaiting acceptance. After that, a player backs out with cancel.
        val session = pending.values.find { it.target == player.method_5667() && it.state == StakeSession.State.AWAITING_ACCEPT }
        if (session == null) { player.method_43496(Texts.msg("No pending challenge.", class_124.field_1061)); return }
        abort(server, session, "${player.method_5477().string} denied the challenge.")
    }

    fun cancel(player: class_3222, server: MinecraftServer) {
        // Any pre-battle state matches, but a battling session is no longer in pending and cannot
        // be found here.
        val session = pending.values.find { it.involves(player.method_5667()) }
        if (session == null) { player.method_43496(Texts.msg("Nothing to cancel — battles in progress can't be cancelled.", class_124.field_1061)); return }
        abort(server, session, "${player.method_5477().string} cancelled.")
    }

    // ---------------------------------------------------------------- stake pick

    /** Command fallback for /pokepinks stake <slot>. */
    fun stakeBySlot(player: class_3222, server: MinecraftServer, slot: Int) {
        val session = pending.values.find { it.involves(player.method_5667()) && it.state == StakeSession.State.SELECTING }
        if (session == null) { player.method_43496(Texts.msg("You're not selecting a stake right now.", class_124.field_1061)); return }
        // The command slot is 1-based, so slot 1 reads party index 0.
        val pokemon = player.party().get(slot - 1)
        if (pokemon == null) { player.method_43496(Texts.msg("No Pokemon in slot $slot.", class_124.field_1061)); return }
        // The GUI filters with the same predicate; the command path has to repeat the check
        // itself.
        if (isBlockedSpecies(pokemon)) { player.method_43496(Texts.msg("That species can't be staked.", class_124.field_1061)); return }
        onStakePicked(server, session, player, pokemon)
    }

    private fun onStakePicked(server: MinecraftServer, session: StakeSession, picker: class_3222, pokemon: Pokemon) {
        // Drops picks that arrive after an abort or after both stakes are locked in.
        if (session.dead || session.state != StakeSession.State.SELECTING) return
        // A second pick from the same player replaces their earlier stake until both sides have
        // picked.
        if (picker.method_5667() == session.challenger) session.challengerStake = pokemon else session.targetStake = pokemon
        picker.method_43496(Texts.msg("Staked: ${Texts.describe(pokemon)}", class_124.field_1054))
        val a = session.challengerStake
        val b = session.targetStake
        if (a != null && b != null) {
            // Example: with maxLevelDifference 5, Lv.50 against Lv.56 gives diff 6, so both stakes
            // are cleared and both pickers reopen, while Lv.50 against Lv.55 passes. With 0, only
            // equal levels pass.
            val diff = abs(a.level - b.level)
            if (diff > config.maxLevelDifference) {
                val msg =
                    if (config.maxLevelDifference == 0)
                        "Stakes must be the SAME level. (${session.challengerName}: Lv.${a.level} vs ${session.targetName}: Lv.${b.level}) Pick again."
                    else
                        "Stakes must be within ${config.maxLevelDifference} levels. Pick again."
                // Re-stake.
                session.challengerStake = null; session.targetStake = null
                // Both players are re-prompted and the state stays SELECTING, so the new picks
                // route back into this method.
                for (uuid in listOf(session.challenger, session.target)) {
                    val p = server.method_3760().method_14602(uuid) ?: continue
                    p.method_43496(Texts.msg(msg, class_124.field_1061))
                    if (config.guiEnabled) PinksGuis.openStakeSelect(p, { pk -> isBlockedSpecies(pk) }, { player, mon -> onStakePicked(server, session, player, mon) }, { aborter -> abort(server, session, "${aborter.method_5477().string} backed out.") })
                }
                return
            }
            // Resetting createdAt gives both players a full timeout window to confirm.
            session.state = StakeSession.State.CONFIRMING
            session.createdAt = System.currentTimeMillis()
            for (uuid in listOf(session.challenger, session.target)) {
                // An offline player aborts the whole session and returns at once. Any confirm
                // screen already opened for the other player then hits the dead flag.
                val p = server.method_3760().method_14602(uuid) ?: run { abort(server, session, "A player went offline."); return }
                // Both stakes were just checked non-null, so the assertions hold here.
                val mine = session.stakeOf(uuid)!!
                val theirs = session.stakeOf(session.other(uuid))!!
                if (config.guiEnabled) {
                    PinksGuis.openConfirm(p, mine, session.nameOf(session.other(uuid)), theirs,
                        { confirmer -> onConfirmed(server, session, confirmer) },
                        { aborter -> abort(server, session, "${aborter.method_5477().string} backed out at confirmation.") })
                } else {
                    p.method_43496(Texts.msg("Your stake: ${Texts.describe(mine)}", class_124.field_1054))
                    p.method_43496(Texts.msg("Their stake: ${Texts.describe(theirs)}", class_124.field_1054))
                    p.method_43496(
                        Texts.PREFIX.method_27661()
                            .method_10852(Texts.clickable("[CONFIRM]", "/pokepinks confirm", "Lock in — winner takes all", class_124.field_1060))
                            .method_10852(class_2561.method_43470(" "))
                            .method_10852(Texts.clickable("[CANCEL]", "/pokepinks cancel", "Back out", class_124.field_1061))
                    )
                }
            }
        } else {
            picker.method_43496(Texts.msg("Waiting for ${session.nameOf(session.other(picker.method_5667()))} to pick...", class_124.field_1080))
        }
    }

    // ---------------------------------------------------------------- confirm

    fun confirmByCommand(player: class_3222, server: MinecraftServer) {
        val session = pending.values.find { it.involves(player.method_5667()) && it.state == StakeSession.State.CONFIRMING }
        if (session == null) { player.method_43496(Texts.msg("Nothing to confirm.", class_124.field_1061)); return }
        onConfirmed(server, session, player)
    }

    private fun onConfirmed(server: MinecraftServer, session: StakeSession, player: class_3222) {
        if (session.dead || session.state != StakeSession.State.CONFIRMING) return
        // A single confirm records this player and waits; startBattle runs once confirmed holds
        // two entries.
        session.confirmed.add(player.method_5667())
        if (session.confirmed.size < 2) {
            player.method_43496(Texts.msg("Locked in. Waiting for ${session.nameOf(session.other(player.method_5667()))}...", class_124.field_1054))
            return
        }
        // Both locked. Escrow write, then battle.
        startBattle(server, session)
    }

    // ---------------------------------------------------------------- battle

    private fun startBattle(server: MinecraftServer, session: StakeSession) {
        // Players are looked up again because time has passed since confirmation. A missing player
        // aborts before anything is written.
        val challenger = server.method_3760().method_14602(session.challenger)
        val target = server.method_3760().method_14602(session.target)
        if (challenger == null || target == null) { abort(server, session, "A player went offline."); return }
        // Safe to assert: onStakePicked enters CONFIRMING only after both stakes are set.
        val stakeA = session.challengerStake!!; val stakeB = session.targetStake!!

        // Re-verify the stakes are STILL in the parties (nothing moved in the meantime).
        if (challenger.party().none { it.uuid == stakeA.uuid } || target.party().none { it.uuid == stakeB.uuid }) {
            abort(server, session, "A staked Pokemon is no longer in the party. Session voided."); return
        }

        // ===== THE ESCROW WRITE =====
        // Persist BOTH stakes as ESCROWED rows before either Pokemon leaves a party;
        // startup recovery refunds both for any session still ESCROWED.
        // If storage can't record the stake, nothing has moved yet, so abort cleanly
        // and leave every party untouched.
        val now = System.currentTimeMillis()
        try {
            // Both rows go in one call, and recoverOnStart later groups them by session id. Each
            // row carries the serialized Pokemon, so a refund can rebuild it after it has left
            // every party.
            storage.saveEscrow(
                listOf(
                    EscrowRecord(session.id, config.serverId, session.challenger.toString(), session.challengerName,
                        transfer.serialize(server, stakeA), Texts.describe(stakeA), "ESCROWED", now),
                    EscrowRecord(session.id, config.serverId, session.target.toString(), session.targetName,
                        transfer.serialize(server, stakeB), Texts.describe(stakeB), "ESCROWED", now)
                )
            )
        } catch (e: Exception) {
            logger.error("PokePinks escrow write failed for session ${session.id}", e)
            // At this point the parties are untouched and no battling entry exists, so abort is
            // enough.
            abort(server, session, "Storage error — nothing was staked. Try again later.")
            return
        }

        // Now safe to move them into the temporary battle parties.
        challenger.party().remove(stakeA)
        // Both removals come only after saveEscrow returned. The recovery sweep relies on this
        // order to refund anything that leaves a party.
        target.party().remove(stakeB)

        // Both temp parties hold ONLY the staked mon.
        val partyA = PlayerPartyStore(session.challenger).apply { set(0, stakeA) }
        // Each temporary store is keyed by its player's UUID and holds only the stake in slot 0.
        // The lambda below hands each player the store that matches them.
        val partyB = PlayerPartyStore(session.target).apply { set(0, stakeB) }

        // The two Pokemon UUIDs name each side's lead. battleOnClones and healBeforeBattle pass
        // through from config unchanged.
        val result = BattleBuilder.pvp1v1(
            challenger, target,
            stakeA.uuid, stakeB.uuid,
            BattleFormat.GEN_9_SINGLES,
            config.battleOnClones, config.healBeforeBattle
        ) { player ->
            if (player.method_5667() == session.challenger) partyA else partyB
        }
        // The session switches maps only on success. This battle id is the key onBattleVictory,
        // onPlayerDisconnect and tick use to find the session.
        result.ifSuccessful { battle ->
            session.state = StakeSession.State.BATTLING
            session.battleId = battle.battleId
            pending.remove(session.id)
            battling[battle.battleId] = session
            for (p in listOf(challenger, target)) {
                p.method_43496(Texts.msg("PINKS ARE ON THE LINE. Winner takes all!", class_124.field_1076))
            }
        }
        // The stakes are already out of the parties and ESCROWED, so a refund settlement, not
        // abort, is what returns them.
        result.ifErrored {
            // Battle start failed — settle as refund so nobody is stranded.
            pending.remove(session.id); session.resolved = true
            settleRefund(server, session, "ABORTED", "REFUND_DRAW", "The battle couldn't start. Both stakes returned.")
        }
    }

    // ---------------------------------------------------------------- settlement

    /**
     * Run a settlement's storage write, then its player-facing effects. Effects are
     * best-effort (a failed message must never undo a settlement). A failed WRITE is
     * queued for retry; if it never lands, escrow stays ESCROWED and the next-startup
     * crash-recovery sweep refunds both stakes. Never throws into the caller.
     */
    private fun runSettlement(server: MinecraftServer, s: Settlement) {
        try {
            // Each retry runs the same closure, so the same ids and outcome are written again.
            s.write()
        } catch (e: Exception) {
            // after is skipped on failure, so players never see a result that storage has not
            // recorded.
            s.attempts++
            if (s.attempts >= MAX_SETTLE_ATTEMPTS) {
                logger.error(
                    "PokePinks settlement for session ${s.sessionId} FAILED after ${s.attempts} attempts. " +
                    "Escrow stays ESCROWED; a restart will refund both stakes safely.", e
                )
            } else {
                // Requeued work waits for the next tick's drain instead of running again now.
                synchronized(retrySettles) { retrySettles.add(s) }
            }
            return
        }
        try {
            s.after(server)
        } catch (e: Exception) {
            logger.error("PokePinks post-settlement effects failed for session ${s.sessionId} (settlement itself committed)", e)
        }
    }

    /** Refund path used by disconnects, draws and failed battle starts. Both stakes go back to their owners. */
    private fun settleRefund(
        server: MinecraftServer,
        session: StakeSession,
        outcome: String,
        reasonTag: String,
        playerMessage: String
    ) {
        // Queue a return delivery for each side's stake.
        val deliveries = buildList {
            // Each stake is added only if set. Ids carry the owner's UUID, so the two refunds of a
            // session never share an id.
            session.challengerStake?.let {
                add(PendingDelivery("${session.id}:refund-${session.challenger}", session.challenger.toString(),
                    transfer.serialize(server, it), reasonTag))
            }
            session.targetStake?.let {
                add(PendingDelivery("${session.id}:refund-${session.target}", session.target.toString(),
                    transfer.serialize(server, it), reasonTag))
            }
        }
        // No removals are recorded because both Pokemon go back to their owners. The session is
        // marked REFUNDED with deliveries only.
        runSettlement(server, Settlement(session.id, {
            storage.settleSession(session.id, "REFUNDED", deliveries, emptyList())
        }, { srv ->
            for (uuid in listOf(session.challenger, session.target)) {
                val p = srv.method_3760().method_14602(uuid) ?: continue
                // Online players get their queues processed immediately. Offline players are
                // handled when they next join, through the delayed join delivery.
                transfer.processQueues(srv, p)
                p.method_43496(Texts.msg(playerMessage, class_124.field_1054))
            }
            // Refunds pass no winner, but both players' cooldowns still start.
            auditAndCooldowns(srv, session, outcome, null)
        }))
    }

    fun onBattleVictory(server: MinecraftServer, event: BattleVictoryEvent) {
        // Removing by battle id first means a repeated event for the same battle finds nothing.
        // The resolved check also blocks a session already settled by a disconnect.
        val session = battling.remove(event.battle.battleId) ?: return
        if (session.resolved) return
        session.resolved = true
        // The first listed winner who belongs to this session takes the win. No match, including
        // an empty winners list, is treated as a draw.
        val winnerUuid = event.winners.map { it.uuid }.firstOrNull { session.involves(it) }
        if (winnerUuid == null) {
            // Draw / weird end.
            settleRefund(server, session, "DRAW", "REFUND_DRAW", "The battle ended without a winner. Both stakes returned.")
            return
        }
        val loserUuid = session.other(winnerUuid)
        // Both stakes exist, because only sessions that passed startBattle's checks ever enter
        // battling.
        val winnerStake = session.stakeOf(winnerUuid)!!
        val loserStake = session.stakeOf(loserUuid)!!

        // Serializing inside write means every retry serializes both stakes again.
        runSettlement(server, Settlement(session.id, {
            // THE SETTLEMENT WRITE: the winner's own stake goes back via a RETURN delivery,
            // the loser's stake is queued for the WINNER via a PRIZE delivery, and a
            // PendingRemoval is recorded against the loser for that stake.
            val deliveries = listOf(
                PendingDelivery("${session.id}:return", winnerUuid.toString(), transfer.serialize(server, winnerStake), "RETURN"),
                PendingDelivery("${session.id}:prize", winnerUuid.toString(), transfer.serialize(server, loserStake), "PRIZE")
            )
            val removals = listOf(
                PendingRemoval("${session.id}:reclaim", loserUuid.toString(), loserStake.uuid.toString())
            )
            // The winner receives two deliveries and the loser one removal. All three ids derive
            // from the session id, so a retried write uses the same ids.
            storage.settleSession(session.id, "SETTLED", deliveries, removals)
        }, { srv ->
            // Online winner gets queues processed immediately.
            srv.method_3760().method_14602(winnerUuid)?.let { transfer.processQueues(srv, it) }
            // Confirm the loss to the loser.
            srv.method_3760().method_14602(loserUuid)?.method_43496(
                Texts.msg("You lost ${Texts.describe(loserStake)}. That's how pinks work.", class_124.field_1061)
            )
            // Read when after runs, which may be some ticks after the battle ended if the write
            // was retried.
            if (config.broadcastResults) {
                srv.method_3760().method_43514(
                    Texts.msg("${session.nameOf(winnerUuid)} beat ${session.nameOf(loserUuid)} in PokePinks and took their ${Texts.describe(loserStake)}!", class_124.field_1076),
                    false
                )
            }
            auditAndCooldowns(srv, session, "VICTORY", winnerUuid)
        }))
    }

    // ---------------------------------------------------------------- disconnects

    fun onPlayerDisconnect(server: MinecraftServer, player: class_3222) {
        // Drop any deferred join-queue delivery for them.
        joinQueueDue.remove(player.method_5667())
        // Pending (pre-battle) session: just cancel it.
        pending.values.find { it.involves(player.method_5667()) }?.let {
            // abort handles pre-battle sessions only, so a disconnect before the battle records no
            // strike.
            abort(server, it, "${player.method_5477().string} disconnected.")
        }
        // Battling session: strike the leaver and refund both stakes.
        val session = battling.values.find { it.involves(player.method_5667()) && !it.resolved } ?: return
        // The session is marked resolved and removed before any storage work, so a victory event
        // arriving later for this battle is ignored.
        session.resolved = true
        session.battleId?.let { battling.remove(it) }

        // Strike the leaver.
        try {
            // If recording the strike throws, the queued message and notices are skipped, but the
            // refund below still runs.
            val strikes = storage.addStrike(player.method_5667().toString(), "Disconnected mid-PokePinks vs ${session.nameOf(session.other(player.method_5667()))}")
            // The leaver's notice is queued in storage instead of being sent directly.
            storage.queueMessage(player.method_5667().toString(),
                "You disconnected during a PokePinks battle. Strike recorded ($strikes total). Repeated disconnects may get you banned from PokePinks.")
            server.method_3760().method_14602(session.other(player.method_5667()))?.method_43496(
                Texts.msg("${player.method_5477().string} disconnected. Your stake was returned and their disconnect was recorded (${strikes} strikes).", class_124.field_1054)
            )
            if (config.notifyStaffOnStrike) {
                // Every online player who passes Perms.isStaff is notified.
                server.method_3760().method_14571().filter { Perms.isStaff(it) }.forEach {
                    it.method_43496(
                        Texts.msg("${player.method_5477().string} disconnected mid-PokePinks vs ${session.nameOf(session.other(player.method_5667()))} — strike $strikes. (/pokepinks strikes ${player.method_5477().string})", class_124.field_1065)
                    )
                }
            }
        } catch (e: Exception) {
            logger.error("PokePinks strike recording failed for ${player.method_5477().string}", e)
        }
        // Disconnect = refund for both sides.
        settleRefund(server, session, "DISCONNECT", "REFUND_DISCONNECT",
            "The PokePinks battle ended (disconnect). Your stake was returned.")
    }

    // ---------------------------------------------------------------- tick

    /** Called every server tick — timeouts, battle-end detection, deferred join delivery. */
    fun tick(server: MinecraftServer) {
        val now = System.currentTimeMillis()

        // Retry settlements that failed on a prior tick. Escrow is safe meanwhile; the
        // startup recovery sweep is the final backstop if these never land.
        val retries = synchronized(retrySettles) { ArrayList(retrySettles).also { retrySettles.clear() } }
        // The list is swapped out under the lock and processed outside it. A write that fails
        // again lands in the fresh list for the next tick instead of looping now.
        for (r in retries) runSettlement(server, r)

        // Join deliveries deferred after login.
        val due = joinQueueDue.filterValues { it <= now }.keys.toList()
        // Each entry is removed before delivery. A failing processQueues is logged and not retried
        // for that login, and an offline player's entry is simply dropped.
        for (uuid in due) {
            joinQueueDue.remove(uuid)
            val p = server.method_3760().method_14602(uuid) ?: continue
            try { transfer.processQueues(server, p) } catch (e: Exception) { logger.error("PokePinks join queue processing failed for $uuid", e) }
        }

        // Timeouts on pre-battle sessions.
        pending.values.filter { now - it.createdAt > config.challengeTimeoutSeconds * 1000 }
            .forEach { abort(server, it, "Timed out.") }

        // Detect battles that ended without a victory event (debounced ~3s).
        for (session in battling.values.toList()) {
            // Skips sessions already settled by another path that have not yet left the map.
            if (session.resolved) continue
            // A null battleId and an id the registry no longer returns both count as gone.
            val battle = session.battleId?.let { BattleRegistry.getBattle(it) }
            val gone = battle == null || battle.ended
            // Any tick where the battle is still live resets the debounce.
            if (!gone) { session.battleGoneSince = 0L; continue }
            // The first gone tick only records the time. Example: first seen gone at 10000 ms, it
            // settles on the first tick after 13000 ms.
            if (session.battleGoneSince == 0L) { session.battleGoneSince = now; continue }
            if (now - session.battleGoneSince > 3_000) {
                // Without a victor event, fall back to refund both (safe default).
                session.resolved = true
                session.battleId?.let { battling.remove(it) }
                settleRefund(server, session, "DRAW", "REFUND_DRAW",
                    "The battle ended in a draw. Both stakes returned — nobody loses their Pokemon.")
            }
        }
    }

    // ---------------------------------------------------------------- crash recovery

    /**
     * Run at startup. Any ESCROWED session still in storage was never settled: refund
     * both stakes (queue delivery rows) — neither player loses anything.
     */
    fun recoverOnStart(server: MinecraftServer) {
        // If the read fails, nothing changes and the rows stay ESCROWED for the next start.
        val orphans = try {
            storage.unsettledEscrows(config.serverId)
        } catch (e: Exception) {
            logger.error("PokePinks crash recovery could not read escrow; will not run this boot", e)
            return
        }
        if (orphans.isEmpty()) return
        // Rows are grouped by session id. A group with one row still gets a refund for that owner.
        for ((sessionId, sides) in orphans.groupBy { it.sessionId }) {
            try {
                val deliveries = sides.map {
                    PendingDelivery("$sessionId:refund-${it.ownerUuid}", it.ownerUuid, it.pokemonJson, "REFUND_CRASH")
                }
                // Each session settles on its own, so one failure leaves only that session
                // ESCROWED.
                storage.settleSession(sessionId, "REFUNDED", deliveries, emptyList())
                // Audit entry for the recovered session.
                if (sides.size == 2) {
                    val (a, b) = sides
                    storage.addAudit(
                        AuditRecord(sessionId, config.serverId, System.currentTimeMillis(),
                            a.ownerUuid, a.ownerName, a.summary, a.pokemonJson,
                            b.ownerUuid, b.ownerName, b.summary, b.pokemonJson,
                            "CRASH_RECOVERED", null)
                    )
                }
                logger.info("PokePinks recovered session $sessionId: refunds queued for ${sides.size} player(s)")
            } catch (e: Exception) {
                logger.error("PokePinks crash recovery failed for session $sessionId; rows stay ESCROWED and will retry next boot", e)
            }
        }
    }

    // ---------------------------------------------------------------- join delivery

    // Deliver queues a configurable delay after login rather than on the login tick.
    private val joinQueueDue = ConcurrentHashMap<UUID, Long>()  // uuid -> ms to deliver at

    fun onPlayerJoin(server: MinecraftServer, player: class_3222) {
        // Schedule, don't fire. tick() drains these once the deadline passes.
        joinQueueDue[player.method_5667()] = System.currentTimeMillis() + config.joinDeliveryDelaySeconds * 1000
    }

    // ---------------------------------------------------------------- helpers

    private fun auditAndCooldowns(server: MinecraftServer, session: StakeSession, outcome: String, winnerUuid: UUID?) {
        // Stored in seconds, the unit cooldownRemaining subtracts from.
        val now = System.currentTimeMillis() / 1000
        try {
            // The writes run in order inside one try, so if an early one throws, the later ones
            // are skipped.
            storage.setLastBattle(session.challenger.toString(), now)
            storage.setLastBattle(session.target.toString(), now)
            // Missing stakes are recorded as "?" for the summary and "{}" for the serialized
            // Pokemon.
            storage.addAudit(
                AuditRecord(
                    session.id, config.serverId, System.currentTimeMillis(),
                    session.challenger.toString(), session.challengerName,
                    session.challengerStake?.let { Texts.describe(it) } ?: "?",
                    session.challengerStake?.let { transfer.serialize(server, it) } ?: "{}",
                    session.target.toString(), session.targetName,
                    session.targetStake?.let { Texts.describe(it) } ?: "?",
                    session.targetStake?.let { transfer.serialize(server, it) } ?: "{}",
                    outcome, winnerUuid?.toString()
                )
            )
        } catch (e: Exception) {
            // The settlement committed; recording an audit/cooldown row must never throw
            // back into the caller.
            logger.error("PokePinks audit/cooldown write failed for session ${session.id}", e)
        }
    }

    private fun abort(server: MinecraftServer, session: StakeSession, reason: String) {
        // A screen of an ended session that closes later must not cancel it a second time.
        if (session.dead) return
        // Checks elsewhere read dead, so setting it first makes callbacks from still-open screens
        // return early.
        session.dead = true
        // abort removes only from pending and writes nothing to storage.
        pending.remove(session.id)
        for (uuid in listOf(session.challenger, session.target)) {
            // Players whose lookup returns null are skipped.
            server.method_3760().method_14602(uuid)?.method_43496(Texts.msg("PokePinks cancelled: $reason", class_124.field_1080))
        }
    }
}
