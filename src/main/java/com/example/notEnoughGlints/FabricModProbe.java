/*
 * Asks a client whether it can resolve the mod's translation key. It shows the client a sign that
 * exists only on that client, whose first line is the translatable text, opens the sign editor and
 * reads back the text the client submits. begin places the fake sign and records a Session. A
 * sign-change reply, a timeout or forget then ends the session, and finish reports true or false
 * through the callback at most once, then resends the real block. Sessions are keyed by player
 * UUID and shared by scheduled tasks and event handlers, and each session's completed flag lets
 * only the first of these three count.
 */
package com.example.notEnoughGlints;

import io.papermc.paper.event.packet.UncheckedSignChangeEvent;
import io.papermc.paper.math.BlockPosition;
import io.papermc.paper.math.Position;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Sign;
import org.bukkit.block.TileState;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.sign.Side;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

/** Detects the Fabric NotEnoughGlints mod so the plugin can skip resource-pack sending. */
final class FabricModProbe implements Listener {

    static final String TRANSLATION_KEY = "not_enough_glints.installed";
    static final String INSTALLED_TOKEN = "neg-mod-7f3c2a91e0b64d18";
    static final String ABSENT_FALLBACK = "NEG_ABSENT";

    /**
     * Both delays are in server ticks: the real block is resent after 10, and a probe with no
     * reply ends as absent after 60, which is three seconds at the normal 20 ticks per second.
     */
    private static final int CLOSE_EDITOR_TICKS = 10;
    private static final int TIMEOUT_TICKS = 60;
    private static final int SIGN_Y_OFFSET = 2;

    private final NotEnoughGlintsPlugin plugin;
    /**
     * Holds at most one live probe per player; entries leave through finish or forget.
     */
    private final Map<UUID, Session> sessions = new ConcurrentHashMap<>();

    FabricModProbe(NotEnoughGlintsPlugin plugin) {
        this.plugin = plugin;
    }

    void start(Player player, Consumer<Boolean> callback) {
        // begin runs on the player's own scheduler, and no retired callback is given, so if that
        // task never runs the caller's callback is never invoked.
        player.getScheduler().run(plugin, task -> begin(player, callback), null);
    }

    private void begin(Player player, Consumer<Boolean> callback) {
        // A player who left before the task ran gets no probe and no callback.
        if (!player.isOnline()) return;
        try {
            Location location = probeLocation(player);
            // Captures the block the client should see afterwards, so restore can send it back
            // unchanged.
            BlockData original = location.getBlock().getBlockData().clone();
            Session session = new Session(location, original, callback);
            // A second probe for the same player replaces the first, and marking the old session
            // completed stops its pending timeout or late reply from calling back.
            Session previous = this.sessions.put(player.getUniqueId(), session);
            if (previous != null) {
                previous.completed.set(true);
            }

            // The sign state is built in memory and is never placed in the world; only this player
            // is sent its block data, its text and the editor.
            Sign sign = (Sign) Material.OAK_SIGN.createBlockData().createBlockState();
            sign.getSide(Side.FRONT)
                    .line(0, Component.translatable(TRANSLATION_KEY).fallback(ABSENT_FALLBACK));
            player.sendBlockChange(location, sign.getBlockData());
            player.sendBlockUpdate(location, sign);
            player.openVirtualSign(
                    Position.block(location.getBlockX(), location.getBlockY(), location.getBlockZ()), Side.FRONT);

            // Resends the real block after the short delay, but only while this session is still
            // the player's current one.
            player.getScheduler().runDelayed(plugin, task -> {
                if (player.isOnline() && this.sessions.get(player.getUniqueId()) == session) {
                    restore(player, session);
                }
            }, null, CLOSE_EDITOR_TICKS);
            // The timeout reports absent; if a reply already finished the session, the completed
            // flag turns this into a no-op.
            player.getScheduler()
                    .runDelayed(plugin, task -> finish(player, session, false), null, TIMEOUT_TICKS);
        } catch (Throwable ignored) {
            // Any failure during setup reports absent, which the caller treats the same as a
            // timeout.
            callback.accept(false);
        }
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onUncheckedSignChange(UncheckedSignChangeEvent event) {
        Session session = this.sessions.get(event.getPlayer().getUniqueId());
        // Edits by players with no live probe, or at any other position, pass through untouched.
        if (session == null || !sameBlock(session.location, event)) return;

        // The edit belongs to the probe rather than a real sign, so it is cancelled at the lowest
        // priority, before other listeners handle it.
        event.setCancelled(true);

        // With no lines the text stays empty and the result is absent.
        String line = "";
        if (!event.lines().isEmpty()) {
            line = PlainTextComponentSerializer.plainText()
                    .serialize(event.lines().getFirst())
                    .trim();
        }
        // Only an exact match after trimming counts as present: INSTALLED_TOKEN with spaces around
        // it matches, while ABSENT_FALLBACK, blank or any other text reports false.
        finish(event.getPlayer(), session, INSTALLED_TOKEN.equals(line));
    }

    void forget(UUID playerId) {
        // Called on quit; marking the session completed makes a later timeout or reply do nothing.
        Session session = this.sessions.remove(playerId);
        if (session != null) {
            session.completed.set(true);
        }
    }

    private void finish(Player player, Session session, boolean fabricModPresent) {
        // compareAndSet lets only the first caller through, whether that is a reply or the
        // timeout.
        if (!session.completed.compareAndSet(false, true)) return;
        // The two-argument remove deletes the entry only if it still maps to this session, so an
        // old timeout cannot remove a newer probe.
        this.sessions.remove(player.getUniqueId(), session);

        // If the player went offline, neither restore nor the callback runs.
        if (!player.isOnline()) return;
        player.getScheduler().run(plugin, task -> {
            restore(player, session);
            session.callback.accept(fabricModPresent);
        }, null);
    }

    private void restore(Player player, Session session) {
        Location location = session.location;
        // Nothing is sent if the player is now in another world, since the stored location belongs
        // to the old one.
        if (!player.isOnline() || location.getWorld() == null || !location.getWorld().equals(player.getWorld())) {
            return;
        }

        player.sendBlockChange(location, session.original);
        // Blocks with tile state also get their real block entity resent, replacing the fake
        // sign's data on the client.
        if (location.getBlock().getState() instanceof TileState tileState) {
            player.sendBlockUpdate(location, tileState);
        }
    }

    private static Location probeLocation(Player player) {
        // Example: a player at y 70.4 gives a block location at y 70, and the sign goes at y 68.
        // Near the bottom, with a world minimum of -64, y -63 would give -65, which is raised to
        // -63.
        Location location = player.getLocation().toBlockLocation();
        int minY = location.getWorld().getMinHeight() + 1;
        location.setY(Math.max(minY, location.getBlockY() - SIGN_Y_OFFSET));
        return location;
    }

    private static boolean sameBlock(Location location, UncheckedSignChangeEvent event) {
        // Only the coordinates are compared; the world is not.
        BlockPosition position = event.getEditedBlockPosition();
        return position.blockX() == location.getBlockX()
                && position.blockY() == location.getBlockY()
                && position.blockZ() == location.getBlockZ();
    }

    /**
     * Per-probe state: where the fake sign stands, what to restore there, whom to tell, and
     * whether the result was already reported.
     */
    private static final class Session {
        final Location location;
        final BlockData original;
        final Consumer<Boolean> callback;
        final AtomicBoolean completed = new AtomicBoolean(false);

        Session(Location location, BlockData original, Consumer<Boolean> callback) {
            this.location = location;
            this.original = original;
            this.callback = callback;
        }
    }
}
