/*
 * Registers the /pokepinks command tree with Brigadier and turns each subcommand into a call on
 * PokePinks.sessions or PokePinks.storage. The player subcommands pass the calling player on to
 * the session manager, which holds all challenge and stake handling. The staff subcommands sit
 * behind Perms.isStaff and read or change strikes, bans and the audit log. Each staff handler that
 * touches storage first passes storageReady, and returns 0 when storage is offline. The log
 * subcommand goes through showLog, which shows records either on a screen opened by
 * PinksGuis.openAudit or as chat lines built by formatLine, and sizes each page to fit its view.
 */
package dev.cannon.pokepinks.command

import com.mojang.brigadier.CommandDispatcher
import com.mojang.brigadier.arguments.IntegerArgumentType
import dev.cannon.pokepinks.PokePinks
import dev.cannon.pokepinks.gui.PinksGuis
import dev.cannon.pokepinks.storage.AuditRecord
import dev.cannon.pokepinks.util.Perms
import dev.cannon.pokepinks.util.Texts
import java.text.SimpleDateFormat
import java.util.Date
import net.minecraft.class_124
import net.minecraft.class_2168
import net.minecraft.class_2170
import net.minecraft.class_2186
import net.minecraft.class_2191
import net.minecraft.class_3222

object PokePinksCommand {
    /**
     * 45 records per page of the log screen. Chat pages hold CHAT_PAGE_SIZE, in showLog.
     */
    private const val PAGE_SIZE = 45
    /**
     * Ten record lines per chat page, plus the one header line that showLog prints above them.
     */
    private const val CHAT_PAGE_SIZE = 10
    /**
     * Prints month-day and 24-hour time with no year, so 14:05 on 7 March prints as 03-07 14:05.
     * As a SimpleDateFormat, it formats in the JVM default time zone.
     */
    private val DATE_FMT = SimpleDateFormat("MM-dd HH:mm")

    /**
     * Gate for the staff handlers that touch storage. It returns true when
     * PokePinks.storageAvailable is set. Otherwise it replies to the source with a red message and
     * returns false, so the caller can end the command with result 0.
     */
    private fun storageReady(source: class_2168): Boolean {
        if (PokePinks.storageAvailable) return true
        source.method_9213(
            Texts.msg(
                "PokePinks storage is offline — try /pokepinks reload once it's back.",
                class_124.field_1061
            )
        )
        return false
    }

    fun register(dispatcher: CommandDispatcher<class_2168>) {
        // There is one literal root, pokepinks, and each .then below adds a subcommand. An
        // executes block returns 1 on success, and Brigadier hands that number back as the
        // command's result.
        dispatcher.register(
            class_2170.method_9247("pokepinks")

                // challenge <player>
                .then(
                    class_2170.method_9247("challenge")
                        .then(
                            class_2170.method_9244("player", class_2186.method_9305())
                                .executes { ctx ->
                                    val challenger = ctx.source.method_9207()
                                    // The challenge target is read as a single class_2186 value.
                                    // The staff commands below read class_2191 results as a
                                    // collection and keep only the first.
                                    val target = class_2186.method_9315(ctx, "player")
                                    // All challenge, accept, deny, cancel, stake and confirm
                                    // handling lives in PokePinks.sessions. These handlers only
                                    // pass along the calling player and the source's method_9211()
                                    // value.
                                    PokePinks.sessions.challenge(challenger, target)
                                    1
                                }
                        )
                )

                // accept
                .then(
                    class_2170.method_9247("accept")
                        .executes { ctx ->
                            PokePinks.sessions.accept(ctx.source.method_9207(), ctx.source.method_9211())
                            1
                        }
                )

                // deny
                .then(
                    class_2170.method_9247("deny")
                        .executes { ctx ->
                            PokePinks.sessions.deny(ctx.source.method_9207(), ctx.source.method_9211())
                            1
                        }
                )

                // cancel
                .then(
                    class_2170.method_9247("cancel")
                        .executes { ctx ->
                            PokePinks.sessions.cancel(ctx.source.method_9207(), ctx.source.method_9211())
                            1
                        }
                )

                // stake <slot>
                .then(
                    class_2170.method_9247("stake")
                        .then(
                            class_2170.method_9244("slot", IntegerArgumentType.integer(1, 6))
                                .executes { ctx ->
                                    val slot = IntegerArgumentType.getInteger(ctx, "slot")
                                    PokePinks.sessions.stakeBySlot(
                                        ctx.source.method_9207(),
                                        ctx.source.method_9211(),
                                        slot
                                    )
                                    1
                                }
                        )
                )

                // confirm
                .then(
                    class_2170.method_9247("confirm")
                        .executes { ctx ->
                            PokePinks.sessions.confirmByCommand(ctx.source.method_9207(), ctx.source.method_9211())
                            1
                        }
                )

                // strikes <player> — STAFF
                .then(
                    class_2170.method_9247("strikes")
                        .requires { Perms.isStaff(it) }
                        .then(
                            class_2170.method_9244("player", class_2191.method_9329())
                                .executes { ctx ->
                                    if (!storageReady(ctx.source)) return@executes 0
                                    // Only the first resolved profile is used, even when the
                                    // argument resolves to several.
                                    val target = class_2191.method_9330(ctx, "player").first()
                                    val count = PokePinks.storage.strikes(target.id.toString())
                                    ctx.source.method_9226(
                                        { Texts.msg("${target.name} has $count PokePinks strike(s).", class_124.field_1065) },
                                        false
                                    )
                                    1
                                }
                        )
                )

                // pardon <player> — STAFF
                .then(
                    class_2170.method_9247("pardon")
                        .requires { Perms.isStaff(it) }
                        .then(
                            class_2170.method_9244("player", class_2191.method_9329())
                                .executes { ctx ->
                                    if (!storageReady(ctx.source)) return@executes 0
                                    val target = class_2191.method_9330(ctx, "player").first()
                                    PokePinks.storage.pardon(target.id.toString())
                                    ctx.source.method_9226(
                                        { Texts.msg("Cleared all strikes for ${target.name}.", class_124.field_1060) },
                                        true
                                    )
                                    1
                                }
                        )
                )

                // ban <player> — STAFF
                .then(
                    class_2170.method_9247("ban")
                        .requires { Perms.isStaff(it) }
                        .then(
                            class_2170.method_9244("player", class_2191.method_9329())
                                .executes { ctx ->
                                    val target = class_2191.method_9330(ctx, "player").first()
                                    // Here and in unban, the target is resolved before the storage
                                    // check, the reverse of strikes and pardon. Either order still
                                    // ends with result 0 while storage is offline.
                                    if (!storageReady(ctx.source)) return@executes 0
                                    PokePinks.storage.setBanned(target.id.toString(), true)
                                    ctx.source.method_9226(
                                        { Texts.msg("${target.name} is now banned from PokePinks.", class_124.field_1061) },
                                        true
                                    )
                                    1
                                }
                        )
                )

                // unban <player> — STAFF
                .then(
                    class_2170.method_9247("unban")
                        .requires { Perms.isStaff(it) }
                        .then(
                            class_2170.method_9244("player", class_2191.method_9329())
                                .executes { ctx ->
                                    val target = class_2191.method_9330(ctx, "player").first()
                                    if (!storageReady(ctx.source)) return@executes 0
                                    PokePinks.storage.setBanned(target.id.toString(), false)
                                    ctx.source.method_9226(
                                        { Texts.msg("${target.name} is unbanned from PokePinks.", class_124.field_1060) },
                                        true
                                    )
                                    1
                                }
                        )
                )

                // log [player [page]] — STAFF
                .then(
                    class_2170.method_9247("log")
                        .requires { Perms.isStaff(it) }
                        .executes { ctx ->
                            if (!storageReady(ctx.source)) return@executes 0
                            // Without a player argument the log is unfiltered. A null UUID goes to
                            // storage, the title reads everyone, and index 0 is the first page.
                            showLog(ctx.source, null, "everyone", 0)
                            1
                        }
                        .then(
                            class_2170.method_9244("player", class_2191.method_9329())
                                .executes { ctx ->
                                    if (!storageReady(ctx.source)) return@executes 0
                                    val target = class_2191.method_9330(ctx, "player").first()
                                    showLog(ctx.source, target.id.toString(), target.name, 0)
                                    1
                                }
                                .then(
                                    class_2170.method_9244("page", IntegerArgumentType.integer(1))
                                        .executes { ctx ->
                                            if (!storageReady(ctx.source)) return@executes 0
                                            val target = class_2191.method_9330(ctx, "player").first()
                                            // The typed page is 1-based and at least 1.
                                            // Subtracting one gives the 0-based index that showLog
                                            // and storage use, so asking for page 3 requests index
                                            // 2.
                                            val rawPage = IntegerArgumentType.getInteger(ctx, "page")
                                            showLog(ctx.source, target.id.toString(), target.name, rawPage - 1)
                                            1
                                        }
                                )
                        )
                )

                // reload — STAFF
                .then(
                    class_2170.method_9247("reload")
                        .requires { Perms.isStaff(it) }
                        .executes { ctx ->
                            PokePinks.reloadConfig()
                            ctx.source.method_9226(
                                { Texts.msg("PokePinks config reloaded.", class_124.field_1060) },
                                true
                            )
                            1
                        }
                )
        )
    }

    /**
     * Fetches one page of audit records, either for one player by UUID or for everyone when
     * playerUuid is null, and shows that page on a screen or in chat. The page parameter is
     * 0-based, and name is used only in titles.
     */
    private fun showLog(
        source: class_2168,
        playerUuid: String?,
        name: String,
        page: Int
    ) {
        // executor is null when the source's entity is not a class_3222. In that case the log
        // always goes to chat, whatever the config says.
        val executor = source.method_9228() as? class_3222
        val onScreen = PokePinks.config.guiEnabled && executor != null
        // Pages are counted in the size of the view that shows them, so chat pages step through
        // every record too.
        val records = PokePinks.storage.audits(playerUuid, page, if (onScreen) PAGE_SIZE else CHAT_PAGE_SIZE)

        if (onScreen) {
            // A second query for the following page, at screen size, decides hasNext. openAudit is
            // therefore told whether at least one more record exists, at the cost of one extra
            // storage read for each page shown.
            val hasNext = PokePinks.storage.audits(playerUuid, page + 1, PAGE_SIZE).isNotEmpty()
            // The callback shows the requested page the same way, so every page's buttons open
            // its neighbours.
            PinksGuis.openAudit(executor, "($name)", page, records, hasNext) { _, newPage ->
                showLog(source, playerUuid, name, newPage)
            }
        } else {
            // In the chat view the header shows page + 1, so it matches the number staff type:
            // index 2 prints page 3. Chat gives no next-page hint, so staff move on by typing the
            // page argument.
            source.method_9226(
                { Texts.msg("PokePinks log for $name — page ${page + 1}:", class_124.field_1076) },
                false
            )
            // An empty page, including one past the last record, prints a placeholder line instead
            // of only the header.
            if (records.isEmpty()) {
                source.method_9226({ Texts.raw("  (no entries)", class_124.field_1063) }, false)
            }
            records.forEach { r ->
                source.method_9226({ Texts.raw(formatLine(r), class_124.field_1080) }, false)
            }
        }
    }

    /**
     * Builds one chat line from a record: the date, the server id in brackets, each player's name
     * with their stake summary, the outcome and the winner.
     */
    private fun formatLine(r: AuditRecord): String {
        // The winner is shown by name, found by matching winnerUuid against both players' UUIDs. A
        // null winnerUuid gives a dash, and a UUID matching neither player gives ?.
        val winner = when (r.winnerUuid) {
            null -> "—"
            r.playerAUuid -> r.playerAName
            r.playerBUuid -> r.playerBName
            else -> "?"
        }
        // As an example, a record stamped 14:05 on 7 March with server id s1, whose winnerUuid
        // equals playerBUuid, reads: 03-07 14:05 [s1] playerAName (stakeASummary) vs playerBName
        // (stakeBSummary) -> outcome, winner: playerBName.
        return "  ${DATE_FMT.format(Date(r.timestamp))} [${r.serverId}] ${r.playerAName} (${r.stakeASummary}) vs ${r.playerBName} (${r.stakeBSummary}) -> ${r.outcome}, winner: $winner"
    }
}
