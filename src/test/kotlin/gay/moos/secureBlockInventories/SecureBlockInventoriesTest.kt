/*
 * Exercises the plug-in through the stub server: each test empties the data folder, starts the
 * server, fires events through the plugin manager, and then checks the event's cancelled flag or
 * block list, the player's messages and the files written under that folder. A lock is a file
 * named after the block's location that holds the owner's UUID, a per-player count file sits
 * beside the locks, and each setting is a file holding one value. The helpers build every block in
 * one shared world, and `lock` reuses the owner's sneak-open, so most tests depend on locking
 * working.
 */
package gay.moos.secureBlockInventories

import org.bukkit.Bukkit
import org.bukkit.GameMode
import org.bukkit.Material
import org.bukkit.World
import org.bukkit.block.Block
import org.bukkit.entity.Player
import org.bukkit.event.Event
import org.bukkit.event.block.BlockBreakEvent
import org.bukkit.event.block.BlockExplodeEvent
import org.bukkit.event.block.BlockPlaceEvent
import org.bukkit.event.entity.EntityExplodeEvent
import org.bukkit.event.inventory.InventoryMoveItemEvent
import org.bukkit.event.inventory.InventoryOpenEvent
import org.bukkit.event.inventory.InventoryType
import org.bukkit.inventory.DoubleChestInventory
import org.bukkit.inventory.Inventory
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import java.io.File

class SecureBlockInventoriesTest {
    /**
     * The plug-in's data folder, relative to the working directory; it is wiped before each test.
     */
    private val dir = File("SecureBlockInventories")
    private val world = World("world")
    private val owner = Player("owner", world)
    /**
     * UUIDs come from `nameUUIDFromBytes` of the name, so "owner" has the same UUID in every test
     * and its count file keeps one name.
     */
    private val other = Player("other", world)

    @BeforeEach
    fun freshServer() {
        // Deleting has to come before the start, because the first start is what writes the
        // default settings checked below.
        dir.deleteRecursively()
        Bukkit.startServer()
    }

    /**
     * Returns the same event after all handlers have run, so callers can read `isCancelled` or
     * `blockList()`.
     */
    private fun <T : Event> call(event: T) = event.also { Bukkit.getPluginManager().callEvent(it) }

    /**
     * Every block sits at y=64, z=0, so only x varies. Blocks one apart are neighbours, and tests
     * space separate chests three apart.
     */
    private fun block(x: Int, type: Material = Material.CHEST) = world.getBlockAt(x, 64, 0).also { it.type = type }

    private fun inventory(block: Block) = Inventory(InventoryType.CHEST, block)

    /**
     * Sneaking is set on every call, so a default call clears an earlier sneak-open's flag.
     */
    private fun open(player: Player, inventory: Inventory, sneaking: Boolean = false): InventoryOpenEvent {
        player.isSneaking = sneaking
        return call(InventoryOpenEvent(inventory, player))
    }

    /**
     * Returns the block so it can be chained, and relies on the owner's sneak-open of an unlocked
     * chest locking it.
     */
    private fun lock(block: Block) = block.also { open(owner, inventory(it), sneaking = true) }

    /**
     * The name is the block location's `toString`; for `block(0)` that is
     * "locks/Location{world=world,x=0.0,y=64.0,z=0.0}".
     */
    private fun lockFile(block: Block) = File(dir, "locks/${block.location}")

    private fun count(player: Player) = File(dir, "locks/counts/${player.uniqueId}").readText()

    private fun setting(name: String) = File(dir, "settings/$name")

    @Test
    fun `first start writes the default settings and a later start keeps them`() {
        assertTrue(File(dir, "locks/counts").isDirectory)
        assertEquals("16", setting("max_locks_per_player").readText())
        assertEquals("true", setting("disable_hoppers_for_locked_blocks").readText())
        assertEquals("true", setting("protect_locked_blocks_against_explosions").readText())
        // Overwrites a default so that the second start can show it is kept rather than rewritten.
        setting("max_locks_per_player").writeText("3")
        Bukkit.startServer()
        assertEquals("3", setting("max_locks_per_player").readText())
    }

    @Test
    fun `sneak-open locks a chest`() {
        val chest = block(0)
        val event = open(owner, inventory(chest), sneaking = true)
        assertTrue(event.isCancelled)
        assertEquals(owner.uniqueId.toString(), lockFile(chest).readText())
        assertEquals("1", count(owner))
        assertEquals(listOf("This block is now locked."), owner.messages)
    }

    @Test
    fun `a double chest locks and unlocks as one`() {
        val left = block(0)
        val right = block(1)
        // This inventory has no holder, and its location is the midpoint x=0.5, so the plug-in has
        // to reach both halves to lock both files.
        val doubleChest = DoubleChestInventory(inventory(left), inventory(right))
        open(owner, doubleChest, sneaking = true)
        assertEquals(owner.uniqueId.toString(), lockFile(left).readText())
        assertEquals(owner.uniqueId.toString(), lockFile(right).readText())
        assertEquals("2", count(owner))
        // The sides are swapped here, which shows that the refusal does not depend on which half
        // is left.
        assertTrue(open(other, DoubleChestInventory(inventory(right), inventory(left))).isCancelled)
        open(owner, doubleChest, sneaking = true)
        assertFalse(lockFile(left).exists() || lockFile(right).exists())
        assertEquals("0", count(owner))
    }

    @Test
    fun `the owner opens a locked chest and another player is refused`() {
        val chest = lock(block(0))
        assertFalse(open(owner, inventory(chest)).isCancelled)
        assertTrue(open(other, inventory(chest)).isCancelled)
        assertEquals(listOf("This block is locked!"), other.messages)
    }

    @Test
    fun `the owner's sneak-open unlocks a chest`() {
        val chest = lock(block(0))
        assertTrue(open(owner, inventory(chest), sneaking = true).isCancelled)
        assertFalse(lockFile(chest).exists())
        assertEquals("0", count(owner))
        assertEquals("This block is now unlocked.", owner.messages.last())
    }

    @Test
    fun `only the owner breaks a locked chest, which drops the lock and its count`() {
        val chest = lock(block(0))
        assertTrue(call(BlockBreakEvent(chest, other)).isCancelled)
        assertEquals(listOf("You can't break a block that got locked by someone else!"), other.messages)
        assertTrue(lockFile(chest).exists())
        assertFalse(call(BlockBreakEvent(chest, owner)).isCancelled)
        assertFalse(lockFile(chest).exists())
        assertEquals("0", count(owner))
    }

    @Test
    fun `a chest placed beside a locked chest is cancelled`() {
        lock(block(0))
        // x=1 touches the locked chest at x=0.
        assertTrue(call(BlockPlaceEvent(block(1), other)).isCancelled)
        assertEquals("You can't place a chest next to a locked chest!\nPlease unlock the locked chest first.", other.messages.last())
    }

    @Test
    fun `a chest beside a locked trapped chest or an unlocked chest is placed`() {
        lock(block(0, Material.TRAPPED_CHEST))
        block(3)
        // x=1 sits beside a locked trapped chest, and x=4 below sits beside the unlocked chest at
        // x=3; both placements go through.
        assertFalse(call(BlockPlaceEvent(block(1), other)).isCancelled)
        assertFalse(call(BlockPlaceEvent(block(4), other)).isCancelled)
    }

    /**
     * The locked chest is the source, and a hopper block at x=5 is the destination.
     */
    private fun hopperPull(chest: Block) =
        call(InventoryMoveItemEvent(inventory(chest), Inventory(InventoryType.HOPPER, block(5, Material.HOPPER))))

    @Test
    fun `a hopper's pull from a locked chest is cancelled`() {
        assertTrue(hopperPull(lock(block(0))).isCancelled)
    }

    @Test
    fun `with hoppers allowed before the start a hopper's pull goes on`() {
        // The setting is written before a fresh start so the plug-in starts with hoppers allowed.
        setting("disable_hoppers_for_locked_blocks").writeText("false")
        Bukkit.startServer()
        assertFalse(hopperPull(lock(block(0))).isCancelled)
    }

    @Test
    fun `explosions leave locked blocks out and keep the others`() {
        val locked = lock(block(0))
        val unlocked = block(3)
        assertEquals(listOf(unlocked), call(EntityExplodeEvent(mutableListOf(locked, unlocked))).blockList())
        assertEquals(listOf(unlocked), call(BlockExplodeEvent(mutableListOf(locked, unlocked))).blockList())
    }

    @Test
    fun `without explosion protection locked blocks are destroyed and their locks dropped`() {
        // Written after the start that `freshServer` already made, and the explosions below still
        // see it.
        setting("protect_locked_blocks_against_explosions").writeText("false")
        val first = lock(block(0))
        val second = lock(block(3))
        assertEquals(listOf(first), call(EntityExplodeEvent(mutableListOf(first))).blockList())
        assertEquals(listOf(second), call(BlockExplodeEvent(mutableListOf(second))).blockList())
        assertFalse(lockFile(first).exists() || lockFile(second).exists())
        assertEquals("0", count(owner))
    }

    @Test
    fun `locking is refused on top of a hopper and at the lock limit`() {
        // Puts a hopper directly under the chest at x=0.
        world.getBlockAt(0, 63, 0).type = Material.HOPPER
        val onHopper = block(0)
        assertTrue(open(owner, inventory(onHopper), sneaking = true).isCancelled)
        assertFalse(lockFile(onHopper).exists())
        assertEquals("This block can't be locked because locked blocks are not allowed to sit on top of hoppers.", owner.messages.last())

        // With a limit of 1, the lock at x=3 uses it up, so the lock at x=6 is refused and the
        // count stays 1.
        setting("max_locks_per_player").writeText("1")
        lock(block(3))
        val overLimit = block(6)
        assertTrue(open(owner, inventory(overLimit), sneaking = true).isCancelled)
        assertFalse(lockFile(overLimit).exists())
        assertEquals("1", count(owner))
        assertEquals("You have already reached the maximum number of locks! (1)", owner.messages.last())
    }

    @Test
    fun `creative players and ignored inventory types are not checked`() {
        val chest = lock(block(0))
        other.gameMode = GameMode.CREATIVE
        assertFalse(open(other, inventory(chest)).isCancelled)
        val unlocked = block(3)
        // A creative player's sneak-open of an unlocked chest neither locks it nor sends a
        // message.
        assertFalse(open(other, inventory(unlocked), sneaking = true).isCancelled)
        assertFalse(lockFile(unlocked).exists())
        val enderChest = block(6)
        // An ender chest is not locked even by the owner's sneak-open.
        assertFalse(open(owner, Inventory(InventoryType.ENDER_CHEST, enderChest), sneaking = true).isCancelled)
        assertFalse(lockFile(enderChest).exists())
        // Confirms that neither the creative open nor the sneak-open told the other player
        // anything.
        assertEquals(listOf<String>(), other.messages)
    }
}
