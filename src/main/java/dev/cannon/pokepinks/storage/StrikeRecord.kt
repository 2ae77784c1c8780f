/*
 * Mutable per-player strike count, last reason and update timestamp holder.
 */
package dev.cannon.pokepinks.storage

class StrikeRecord(val playerUuid: String, var count: Int, var lastReason: String, var updatedAt: Long)
