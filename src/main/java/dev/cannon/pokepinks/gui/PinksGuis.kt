/*
 * Builds three chest menus on SimpleGui: choosing a Pokemon to stake, confirming both stakes, and
 * paging through audit records. Each method fills a fresh SimpleGui with item stacks, binds click
 * lambdas to some slots and opens it, so every decision leaves through the caller's callbacks. The
 * stake and confirm menus share a pattern: any deciding click sets a local chose flag before its
 * callback runs, and the onClose hook calls onAbort only while chose is still false. The audit
 * menu has no close hook and hands paging back to the caller through openPage.
 */
package dev.cannon.pokepinks.gui

import com.cobblemon.mod.common.item.PokemonItem
import com.cobblemon.mod.common.pokemon.Pokemon
import com.cobblemon.mod.common.util.party
import dev.cannon.pokepinks.storage.AuditRecord
import dev.cannon.pokepinks.util.Texts
import net.minecraft.class_124
import net.minecraft.class_1802
import net.minecraft.class_2561
import net.minecraft.class_3222
import java.text.SimpleDateFormat
import java.util.Date

/**
 * All menu definitions for PokePinks. Nothing here touches battle logic —
 * it only collects input and hands it to the supplied callbacks.
 */
object PinksGuis {

    /** A decorative stained-glass pane used to fill empty GUI space. */
    private val PANE = SimpleGui.button(class_1802.field_8871, class_2561.method_43470(" "))

    /**
     * One formatter is shared by every audit page and formats in the JVM's default time zone.
     */
    private val DATE_FMT = SimpleDateFormat("yyyy-MM-dd HH:mm")

    /**
     * Stake selection screen: the player's party, with blocked species shown but not clickable.
     * [onPick] receives the chosen Pokemon; [onAbort] fires if the player cancels or closes the screen.
     */
    fun openStakeSelect(
        player: class_3222,
        isBlocked: (Pokemon) -> Boolean,
        onPick: (class_3222, Pokemon) -> Unit,
        onAbort: (class_3222) -> Unit,
    ) {
        // Three rows give slots 0 to 26, so the cancel button at 22 sits in the middle of the
        // bottom row.
        val gui = SimpleGui(class_2561.method_43470("Pick your stake — you could LOSE it!"), 3)
        // Each slot gets its own copy of the pane, and later slot calls overwrite those copies.
        gui.fill(PANE.method_7972())
        val party = player.party()
        var next = 10 // party icons start on the second row; blocked ones get no click handler
        var chose = false
        for (i in 0..5) {
            // Empty party positions are skipped without using up a slot, so the icons pack to the
            // left: members in positions 0 and 3 land in slots 10 and 11.
            val pokemon = party[i] ?: continue
            val blocked = isBlocked(pokemon)
            val lore = mutableListOf<class_2561>(Texts.raw(Texts.describe(pokemon), class_124.field_1054))
            val stack = PokemonItem.from(pokemon, 1)
            if (blocked) {
                lore += Texts.raw("This species cannot be staked.", class_124.field_1061)
                // named sets the name and lore on stack itself and returns that same stack, so its
                // result can be ignored and stack already carries the text when it is placed.
                SimpleGui.named(
                    stack,
                    class_2561.method_43470(pokemon.getDisplayName().string).method_27692(class_124.field_1079),
                    lore,
                )
                // Passing no handler also clears any handler already at that index, so clicking
                // this slot runs nothing.
                gui.slot(next++, stack) // display-only
            } else {
                lore += Texts.raw("Click to stake this Pokemon.", class_124.field_1080)
                lore += Texts.raw("If you lose the battle, it is GONE.", class_124.field_1061)
                SimpleGui.named(
                    stack,
                    class_2561.method_43470(pokemon.getDisplayName().string).method_27692(class_124.field_1075),
                    lore,
                )
                // Each lambda captures the pokemon from its own loop pass, so a click reports the
                // Pokemon shown in that slot.
                gui.slot(next++, stack) { p ->
                    chose = true
                    // chose is set before this call so that, if the call closes the menu, the
                    // onClose hook sees a decision and does not also call onAbort.
                    p.method_7346()
                    onPick(p, pokemon)
                }
            }
        }
        // Cancel button on the bottom row
        gui.slot(22, SimpleGui.button(class_1802.field_8077, Texts.raw("Cancel", class_124.field_1061))) { p ->
            chose = true
            p.method_7346()
            onAbort(p)
        }
        // The menu can also close without any button being clicked, and in that case the caller is
        // told to abort.
        gui.onClose = { p -> if (!chose) onAbort(p) }
        gui.open(player)
    }

    /**
     * Confirmation screen showing both players' stakes.
     */
    fun openConfirm(
        player: class_3222,
        ownStake: Pokemon,
        theirName: String,
        theirStake: Pokemon,
        onConfirm: (class_3222) -> Unit,
        onAbort: (class_3222) -> Unit,
    ) {
        val gui = SimpleGui(class_2561.method_43470("Confirm PokePinks — winner takes all"), 3)
        gui.fill(PANE.method_7972())
        var chose = false
        // Both stakes are display-only: slots 11 and 15 sit on either side of the middle row's
        // centre and have no click handler.
        gui.slot(
            11,
            SimpleGui.named(
                PokemonItem.from(ownStake, 1),
                Texts.raw("YOUR STAKE", class_124.field_1065),
                listOf(
                    Texts.raw(Texts.describe(ownStake), class_124.field_1054),
                    Texts.raw("Lose and this Pokemon is gone forever.", class_124.field_1061),
                ),
            ),
        )
        gui.slot(
            15,
            SimpleGui.named(
                PokemonItem.from(theirStake, 1),
                Texts.raw("${theirName}'S STAKE", class_124.field_1065),
                listOf(
                    Texts.raw(Texts.describe(theirStake), class_124.field_1054),
                    Texts.raw("Win and this Pokemon is yours.", class_124.field_1060),
                ),
            ),
        )
        // Confirm at 21 and cancel at 23 sit on either side of the bottom row's centre; both set
        // chose before method_7346 for the same reason as in openStakeSelect.
        gui.slot(
            21,
            SimpleGui.button(
                class_1802.field_19049,
                Texts.raw("CONFIRM — I accept the stakes", class_124.field_1060),
                listOf(
                    Texts.raw("Single battle. No switching. No items.", class_124.field_1080),
                    Texts.raw("Winner takes both Pokemon.", class_124.field_1080),
                ),
            ),
        ) { p ->
            chose = true
            p.method_7346()
            onConfirm(p)
        }
        gui.slot(23, SimpleGui.button(class_1802.field_19058, Texts.raw("CANCEL", class_124.field_1061))) { p ->
            chose = true
            p.method_7346()
            onAbort(p)
        }
        // Closing without pressing either button counts as cancelling.
        gui.onClose = { p -> if (!chose) onAbort(p) }
        gui.open(player)
    }

    /**
     * Read-only audit viewer, one page of [records] at a time. At most 45 records are shown;
     * the bottom row holds the page buttons, which call [openPage] with the page to open.
     */
    fun openAudit(
        player: class_3222,
        titleSuffix: String,
        page: Int,
        records: List<AuditRecord>,
        hasNext: Boolean,
        openPage: (class_3222, Int) -> Unit,
    ) {
        // Six rows give 54 slots; page is zero-based, so page 0 shows as "page 1".
        val gui = SimpleGui(class_2561.method_43470("PokePinks Log ${titleSuffix} — page ${page + 1}"), 6)
        // Records fill slots 0 to 44 in order, and any past the 45th are not shown, which keeps
        // the bottom row (45 to 53) free for paging; no fill is done here, so unused slots stay
        // empty.
        records.take(45).forEachIndexed { idx, r ->
            val emblem = when (r.outcome) {
                "DRAW" -> class_1802.field_8529
                "DISCONNECT" -> class_1802.field_8530
                "VICTORY" -> class_1802.field_8360
                else -> class_1802.field_8407
            }
            // A null winner shows a dash, a winner matching either player shows that player's
            // name, and any other value is shown as the raw UUID string.
            val winnerName = when (r.winnerUuid) {
                null -> "—"
                r.playerAUuid -> r.playerAName
                r.playerBUuid -> r.playerBName
                else -> r.winnerUuid
            }
            // Date reads timestamp as milliseconds since the epoch.
            gui.slot(
                idx,
                SimpleGui.button(
                    emblem,
                    Texts.raw("${r.playerAName} vs ${r.playerBName}", class_124.field_1075),
                    listOf(
                        Texts.raw("${DATE_FMT.format(Date(r.timestamp))}  [${r.serverId}]", class_124.field_1063),
                        Texts.raw("${r.playerAName}: ${r.stakeASummary}", class_124.field_1054),
                        Texts.raw("${r.playerBName}: ${r.stakeBSummary}", class_124.field_1054),
                        Texts.raw("Outcome: ${r.outcome}", class_124.field_1080),
                        Texts.raw("Winner: $winnerName", class_124.field_1060),
                        Texts.raw("Session: ${r.sessionId}", class_124.field_1063),
                    ),
                ),
            ) // display-only — clicking does nothing
        }
        // Previous appears only after page 0, in the bottom-left slot, and asks the caller for
        // page - 1; the caller must supply the records and hasNext for that page.
        if (page > 0) gui.slot(
            45,
            SimpleGui.button(class_1802.field_8107, Texts.raw("Previous page", class_124.field_1054)),
        ) { p -> openPage(p, page - 1) }
        // Next sits in the bottom-right slot and appears only when the caller says more records
        // exist, so the last page has no next button.
        if (hasNext) gui.slot(
            53,
            SimpleGui.button(class_1802.field_8107, Texts.raw("Next page", class_124.field_1054)),
        ) { p -> openPage(p, page + 1) }
        // No onClose is set, so closing the log triggers no callback.
        gui.open(player)
    }
}
