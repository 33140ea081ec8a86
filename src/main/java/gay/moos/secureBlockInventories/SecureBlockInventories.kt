/*
 * Ties block inventories to one owning player and enforces that tie across opening, breaking,
 * explosions, hopper pulls and chest placement. All state lives on disk under
 * SecureBlockInventories. Each lock is a file under locks, named after a block's Location string
 * and holding the owner's UUID. Each owner's running total is an integer in locks/counts/<uuid>,
 * and plain-text settings sit under settings. Sneak-opening an unlocked block creates its lock,
 * sneak-opening your own locked block removes it, and the other handlers look up the same files to
 * cancel events or drop locks. onEnable has to run first, because it creates the folders and
 * settings the handlers read.
 */
package gay.moos.secureBlockInventories

import net.kyori.adventure.text.Component
import org.bukkit.Bukkit
import org.bukkit.GameMode
import org.bukkit.Location
import org.bukkit.Material
import org.bukkit.event.EventHandler
import org.bukkit.event.Listener
import org.bukkit.event.block.BlockBreakEvent
import org.bukkit.event.block.BlockExplodeEvent
import org.bukkit.event.block.BlockPlaceEvent
import org.bukkit.event.entity.EntityExplodeEvent
import org.bukkit.event.inventory.InventoryMoveItemEvent
import org.bukkit.event.inventory.InventoryOpenEvent
import org.bukkit.event.inventory.InventoryType
import org.bukkit.inventory.BlockInventoryHolder
import org.bukkit.inventory.DoubleChestInventory
import org.bukkit.plugin.java.JavaPlugin
import java.io.File

class SecureBlockInventories : JavaPlugin(), Listener {

    /**
     * Set once in onEnable as the inverse of the disable_hoppers setting, so it is true only when
     * that file's text does not contain "true" in any letter case; edits to the file apply on the
     * next enable.
     */
    private var allowHoppers = false

    override fun onEnable() {
        // Create default configuration files
        if (!File("SecureBlockInventories").exists()) {
            // Defaults are written only when the top-level folder is absent, and an existing
            // folder is left as it is; the counts folder is created inside locks, which makes both
            // exist in one call.
            File("SecureBlockInventories/locks/counts").mkdirs()
            File("SecureBlockInventories/settings/").mkdirs()
            // This value is parsed with toInt each time a lock is attempted, so it has to stay a
            // plain integer.
            File("SecureBlockInventories/settings/max_locks_per_player").writeText("16")
            File("SecureBlockInventories/settings/disable_hoppers_for_locked_blocks").writeText("true")
            File("SecureBlockInventories/settings/protect_locked_blocks_against_explosions").writeText("true")
        }

        // Check if hoppers are allowed in configuration
        allowHoppers =
            File("SecureBlockInventories/settings/disable_hoppers_for_locked_blocks").readText().lowercase()
                .contains("true") == false

        // Register events
        Bukkit.getPluginManager().registerEvents(this, this)
    }

    /**
     * Nothing is held in memory to save, because every lock and count change is written to disk as
     * it happens.
     */
    override fun onDisable() {

    }

    @EventHandler
    private fun onItemMoveEvent(event: InventoryMoveItemEvent) {
        // Only transfers into a hopper are checked; the source position is rebuilt from whole
        // block coordinates in the same form the open handler uses, so its string matches a lock
        // file name.
        if (event.destination.type == InventoryType.HOPPER) {
            val chestLocation = event.source.location?.let {
                Location(it.world, it.blockX.toDouble(), it.blockY.toDouble(), it.blockZ.toDouble())
            }
            if (!allowHoppers) {
                if (File("SecureBlockInventories/locks/$chestLocation").exists()) {
                    // Hoppers pulling from locked blocks would bypass the lock and can lead to bad performance,
                    // so the move is cancelled.
                    logger.warning("A hopper is attempting to remove items from a locked block at [$chestLocation].\nThis is not allowed and can lead to bad performance!")
                    // Cancelling blocks just this one transfer and leaves the lock file untouched.
                    event.isCancelled = true
                }
            }
        }
    }

    /**
     * A new chest of the same material next to a locked one could join it into a double chest
     * whose new half has no lock file, so placement is refused if any of the four horizontal
     * neighbours of that material is locked; a plain chest beside a trapped chest is not checked.
     */
    @EventHandler
    private fun onBlockPlacedEvent(event: BlockPlaceEvent) {
        // Verify if blocks around the placed chest are locked and prevent placing it if they are
        if (event.block.type == Material.CHEST || event.block.type == Material.TRAPPED_CHEST) {
            val materialToCheckFor = event.block.type
            var cancel = false

            // Location.add changes and returns the location it is called on, so each neighbour
            // starts from a fresh event.block.location rather than reusing checkLocation.
            var checkLocation: Location = event.block.location.add(1.0, 0.0, 0.0)
            if (checkLocation.block.type == materialToCheckFor) {
                if (File("SecureBlockInventories/locks/$checkLocation").exists()) {
                    cancel = true
                }
            }

            checkLocation = event.block.location.add(-1.0, 0.0, 0.0)
            if (checkLocation.block.type == materialToCheckFor) {
                if (File("SecureBlockInventories/locks/$checkLocation").exists()) {
                    cancel = true
                }
            }

            checkLocation = event.block.location.add(0.0, 0.0, 1.0)
            if (checkLocation.block.type == materialToCheckFor) {
                if (File("SecureBlockInventories/locks/$checkLocation").exists()) {
                    cancel = true
                }
            }

            checkLocation = event.block.location.add(0.0, 0.0, -1.0)
            if (checkLocation.block.type == materialToCheckFor) {
                if (File("SecureBlockInventories/locks/$checkLocation").exists()) {
                    cancel = true
                }
            }

            // All four neighbours are checked before this point, so one message and one cancel
            // cover any number of locked neighbours.
            if (cancel) {
                event.player.sendMessage(Component.text("You can't place a chest next to a locked chest!\nPlease unlock the locked chest first."))
                logger.info("[${event.player.name}] tried to place a chest next to a locked chest. Due to bukkit's API being shit, this is not possible with this plugin >:(")
                event.isCancelled = true
            }
        }
    }

    @EventHandler
    private fun onBlockMinedEvent(event: BlockBreakEvent) {
        // Keyed by the raw block location; the owner's break also lowers their lock count.
        val lockedBlockFile = File("SecureBlockInventories/locks/${event.block.location}")
        if (lockedBlockFile.exists()) {
            // Ownership is an exact text match between the lock file's contents and the breaker's
            // UUID string.
            if (lockedBlockFile.readText() == event.player.uniqueId.toString()) {
                lockedBlockFile.delete()
                // The count file is read, decremented and rewritten; it exists for any owner
                // because the open handler creates it before writing that owner's first lock.
                var lockCount =
                    File("SecureBlockInventories/locks/counts/${event.player.uniqueId}").readText().toInt()
                lockCount -= 1
                File("SecureBlockInventories/locks/counts/${event.player.uniqueId}").writeText(lockCount.toString())
                logger.info("Deleted the lock at [${event.block.location}] because the owner has broken the block")
            } else {
                logger.info("[${event.player.name}] tried to break a locked block at [${event.block.location}] whilst not being the owner")
                event.player.sendMessage(Component.text("You can't break a block that got locked by someone else!"))
                event.isCancelled = true
            }
        }
    }

    @EventHandler
    private fun onEntityExplodeEvent(event: EntityExplodeEvent) {
        // j holds the current list size and shrinks with each removal, so the loop never reads
        // past the end of the shortened list.
        var i = 0
        var j = event.blockList().size

        // Read from disk on every explosion, unlike allowHoppers, so edits to this setting apply
        // without a restart.
        val protectLockedBlocks =
            File("SecureBlockInventories/settings/protect_locked_blocks_against_explosions").readText()
                .lowercase().contains("true")

        while (i < j) {
            if (File("SecureBlockInventories/locks/${event.blockList()[i].location}").exists()) {
                if (protectLockedBlocks) {
                    // Taking the block out of blockList spares it from the blast. i is stepped
                    // back so that the i++ below revisits the index the next block moved into:
                    // with 3 blocks and index 1 locked, i becomes 0 and j becomes 2, then i
                    // returns to 1 and checks the block that was at index 2.
                    event.blockList().removeAt(i)
                    i--
                    j--
                } else {
                    // Otherwise the block is destroyed. The UUID stored in the lock file names the
                    // count file to decrement, so the lock file is deleted last.
                    val lockOwner = File("SecureBlockInventories/locks/${event.blockList()[i].location}").readText()

                    // Remove the lock as well so the block can be locked again
                    var lockCount =
                        File("SecureBlockInventories/locks/counts/$lockOwner").readText().toInt()
                    lockCount -= 1
                    File("SecureBlockInventories/locks/counts/$lockOwner").writeText(lockCount.toString())

                    File("SecureBlockInventories/locks/${event.blockList()[i].location}").delete()
                }
            }
            i++
        }
    }

    /**
     * Same steps as onEntityExplodeEvent, for explosions that come from a block rather than an
     * entity, including the same index step-back when a locked block is removed.
     */
    @EventHandler
    private fun onBlockExplodeEvent(event: BlockExplodeEvent) {
        var i = 0
        var j = event.blockList().size

        val protectLockedBlocks =
            File("SecureBlockInventories/settings/protect_locked_blocks_against_explosions").readText()
                .lowercase().contains("true")

        while (i < j) {
            if (File("SecureBlockInventories/locks/${event.blockList()[i].location}").exists()) {
                if (protectLockedBlocks) {
                    event.blockList().removeAt(i)
                    i--
                    j--
                } else {
                    val lockOwner = File("SecureBlockInventories/locks/${event.blockList()[i].location}").readText()

                    // Remove the lock as well so the block can be locked again
                    var lockCount =
                        File("SecureBlockInventories/locks/counts/$lockOwner").readText().toInt()
                    lockCount -= 1
                    File("SecureBlockInventories/locks/counts/$lockOwner").writeText(lockCount.toString())

                    File("SecureBlockInventories/locks/${event.blockList()[i].location}").delete()
                }
            }
            i++
        }
    }

    /**
     * Only players in survival or adventure are affected, so players in other game modes open
     * locked blocks freely. A sneak-open toggles the lock and never opens the inventory; a plain
     * open goes ahead for the owner and is cancelled for anyone else.
     */
    @EventHandler
    private fun onInventoryOpenEvent(event: InventoryOpenEvent) {
        // Ignored inventories means these inventories types either can't have locks,
        // aren't needed to be locked or can't be locked
        val ignoredInventories: List<InventoryType> =
            listOf(InventoryType.CREATIVE, InventoryType.PLAYER, InventoryType.ENDER_CHEST)

        // Double chest inventories are accepted by their inventory class as well as by holder
        // type.
        if (event.inventory.holder is BlockInventoryHolder || event.inventory is DoubleChestInventory) {
            if (event.player.gameMode == GameMode.SURVIVAL || event.player.gameMode == GameMode.ADVENTURE) {
                if (ignoredInventories.contains(event.inventory.type)) {
                    logger.info("Inventory of type [${event.inventory.type}] ignored")
                    return
                }

                // Get chest location by storing data as new location without any pitch or yaw being stored
                val chestLocation = event.inventory.location?.let {
                    // The player's world is combined with the inventory's whole block coordinates,
                    // which drops pitch and yaw so that the string form is the lock key for a
                    // single block.
                    Location(event.player.world, it.blockX.toDouble(), it.blockY.toDouble(), it.blockZ.toDouble())
                }

                // Whether this file exists decides between the unlock path and the lock path;
                // double chest halves are still read and written under each side's own location
                // below.
                val lockedBlockFile = File("SecureBlockInventories/locks/$chestLocation")

                // Check if the chest the player is opening is already locked
                if (lockedBlockFile.exists()) {
                    // The chest is locked, verify if the player trying to interact with it is allowed to do so
                    if (lockedBlockFile.readText() != event.player.uniqueId.toString()) {
                        // Not the owner.
                        // Disallow by cancelling event and send message to player
                        event.player.sendMessage(Component.text("This block is locked!"))
                        event.isCancelled = true
                    } else {
                        // It is the owner; sneaking unlocks the block, otherwise they just get access
                        if (event.player.isSneaking) {
                            // The player wants it to be unlocked now.
                            logger.info("Inventory of type [${event.inventory.type}] at [${event.inventory.location}] is no longer locked")
                            event.player.sendMessage(Component.text("This block is now unlocked."))
                            // Cancelling here means the sneak that removes the lock does not also
                            // open the inventory.
                            event.isCancelled = true

                            // For double chests, both sides have to be unlocked
                            when (event.inventory) {
                                is DoubleChestInventory -> {
                                    val doubleChestInventory = event.inventory as DoubleChestInventory
                                    // Both halves' files are deleted by each side's location and
                                    // the count falls by 2, matching the two files written when a
                                    // double chest is locked.
                                    File("SecureBlockInventories/locks/${doubleChestInventory.leftSide.location}").delete()
                                    File("SecureBlockInventories/locks/${doubleChestInventory.rightSide.location}").delete()
                                    var lockCount =
                                        File("SecureBlockInventories/locks/counts/${event.player.uniqueId}").readText()
                                            .toInt()
                                    lockCount -= 2
                                    File("SecureBlockInventories/locks/counts/${event.player.uniqueId}").writeText(
                                        lockCount.toString()
                                    )
                                }

                                else -> {
                                    // A single block's lock is the file already checked above, so
                                    // only one file is deleted and the count falls by 1.
                                    lockedBlockFile.delete()
                                    var lockCount =
                                        File("SecureBlockInventories/locks/counts/${event.player.uniqueId}").readText()
                                            .toInt()
                                    lockCount -= 1
                                    File("SecureBlockInventories/locks/counts/${event.player.uniqueId}").writeText(
                                        lockCount.toString()
                                    )
                                }
                            }
                        }
                    }
                } else {
                    // The block is not locked yet; sneaking locks it
                    if (event.player.isSneaking) {
                        // Locked blocks are not allowed to sit on top of hoppers
                        val blockBelowLocation = event.inventory.location?.toBlockLocation()?.add(0.0, -1.0, 0.0)
                        // The lock is refused when the block directly below is a hopper; a hopper
                        // placed later is handled by onItemMoveEvent unless allowHoppers is true.
                        if (blockBelowLocation?.let { event.player.world.getBlockAt(it).type } == Material.HOPPER) {
                            logger.info("Prevented a lock at [${event.inventory.location}] because that block is sitting on a hopper")
                            event.player.sendMessage(Component.text("This block can't be locked because locked blocks are not allowed to sit on top of hoppers."))
                            event.isCancelled = true
                            // Returning here skips the count-file creation and the limit check, so
                            // a refused lock leaves the player's count unchanged.
                            return
                        }

                        // Create the lock count file for players who have never locked a block before
                        if (!File("SecureBlockInventories/locks/counts/${event.player.uniqueId}").exists()) {
                            // Starting the count at 0 ensures that every later toInt read of this
                            // player's count file finds an existing file.
                            File("SecureBlockInventories/locks/counts/${event.player.uniqueId}").writeText("0")
                        }

                        // Only lock if the new locks (2 for a double chest) stay within the configured limit
                        if (File("SecureBlockInventories/locks/counts/${event.player.uniqueId}").readText()
                                .toInt() + (if (event.inventory is DoubleChestInventory) 2 else 1) <= File("SecureBlockInventories/settings/max_locks_per_player").readText()
                                .toInt()
                        ) {
                            // Reached only when the count plus the new locks stays at or under the
                            // limit. With a limit of 16 and a count of 15, a single block passes
                            // (15 + 1 = 16) but a double chest fails (15 + 2 = 17), so one half is
                            // never locked without the other.
                            when (event.inventory) {
                                is DoubleChestInventory -> {
                                    val doubleChestInventory = event.inventory as DoubleChestInventory
                                    // Each half is keyed by its own side's location, which is the
                                    // per-block key that the break, explosion and placement
                                    // handlers look up.
                                    File("SecureBlockInventories/locks/${doubleChestInventory.leftSide.location}").writeText(
                                        event.player.uniqueId.toString()
                                    )
                                    File("SecureBlockInventories/locks/${doubleChestInventory.rightSide.location}").writeText(
                                        event.player.uniqueId.toString()
                                    )
                                    var lockCount =
                                        File("SecureBlockInventories/locks/counts/${event.player.uniqueId}").readText()
                                            .toInt()
                                    lockCount += 2
                                    File("SecureBlockInventories/locks/counts/${event.player.uniqueId}").writeText(
                                        lockCount.toString()
                                    )
                                }

                                else -> {
                                    // A single block uses the normalized key built from the
                                    // player's world and the block coordinates.
                                    lockedBlockFile.writeText(event.player.uniqueId.toString())
                                    var lockCount =
                                        File("SecureBlockInventories/locks/counts/${event.player.uniqueId}").readText()
                                            .toInt()
                                    lockCount += 1
                                    File("SecureBlockInventories/locks/counts/${event.player.uniqueId}").writeText(
                                        lockCount.toString()
                                    )
                                }
                            }
                            logger.info("Inventory of type [${event.inventory.type}] at [${event.inventory.location}] is now locked")
                            event.player.sendMessage(Component.text("This block is now locked."))
                        } else {
                            logger.info("[${event.player.name}] could not create a new lock as they have already reached the limit of max_locks_per_player!")
                            // The limit is read from disk again here, so the message shows the
                            // current setting.
                            event.player.sendMessage(Component.text("You have already reached the maximum number of locks! (${File("SecureBlockInventories/settings/max_locks_per_player").readText().toInt()})"))
                        }
                        // Every sneak-open of an unlocked block is cancelled, whether the lock was
                        // made or the limit stopped it, so sneaking never opens the inventory.
                        event.isCancelled = true
                    }
                }
            }
        }
    }
}
