/*
 * Sends the resource pack in one of two modes, chosen once from config. With mod skipping off,
 * every join schedules the send. With it on, the send waits until the client has loaded the world
 * and then runs one FabricModProbe per connection. The pack is sent only when the probe reports
 * false, whether from a reply, the timeout or a setup failure. Quitting clears the player's probe
 * marker and any live probe, so the next login probes again.
 */
package com.example.notEnoughGlints;

import io.papermc.paper.event.player.PlayerClientLoadedWorldEvent;

import java.util.HexFormat;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Sends the NotEnoughGlints resource pack to joining players.
 *
 * <p>When {@code resource-pack.skip-if-fabric-mod} is enabled (the default), the pack is
 * withheld from players that report the Fabric mod's translation after the world has loaded.
 */
public class ResourcePackListener implements Listener {

    private final NotEnoughGlintsPlugin plugin;
    private final FabricModProbe fabricModProbe;

    private final String packUrl;
    /**
     * The hex SHA-1 becomes 20 bytes, and a blank hash gives an empty array; HexFormat throws on
     * malformed hex, which fails construction.
     */
    private final byte[] packHashBytes;
    private final UUID packUuid;
    private final boolean packRequired;
    private final String packPrompt;
    private final boolean skipIfFabricMod;

    /**
     * Players already probed since they joined; a second client-loaded event for the same player
     * does not start another probe.
     */
    private final Set<UUID> probedThisSession = ConcurrentHashMap.newKeySet();

    public ResourcePackListener(NotEnoughGlintsPlugin plugin, GlintPacks.PackSpec packs) {
        this.plugin = plugin;
        this.fabricModProbe = new FabricModProbe(plugin);

        this.packUrl = packs.resourcePackUrl();
        this.packUuid = packs.resourcePackUuid();
        this.packRequired = plugin.getConfig().getBoolean("resource-pack.required", true);
        this.packPrompt = plugin.getConfig().getString("resource-pack.prompt",
                GlintPacks.DEFAULT_PROMPT);
        this.skipIfFabricMod = plugin.getConfig().getBoolean("resource-pack.skip-if-fabric-mod", true);

        String sha1 = packs.resourcePackSha1();
        packHashBytes = (sha1 != null && !sha1.isBlank())
                ? HexFormat.of().parseHex(sha1)
                : new byte[0];
    }

    FabricModProbe fabricModProbe() {
        return fabricModProbe;
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        // Exactly one of onJoin and onClientLoaded acts, depending on this setting.
        if (skipIfFabricMod) {
            return;
        }
        Player player = event.getPlayer();
        player.getScheduler().run(plugin, task -> sendPack(player), null);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onClientLoaded(PlayerClientLoadedWorldEvent event) {
        if (!skipIfFabricMod) {
            return;
        }

        Player player = event.getPlayer();
        if (!probedThisSession.add(player.getUniqueId())) {
            return;
        }

        // A probe that times out or fails also yields false, so those players still receive the
        // pack.
        fabricModProbe.start(player, fabricModPresent -> {
            if (fabricModPresent) {
                plugin.getLogger().info("Skipping resource pack for " + player.getName()
                        + " (Fabric NotEnoughGlints mod detected).");
                return;
            }
            sendPack(player);
        });
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        probedThisSession.remove(event.getPlayer().getUniqueId());
        fabricModProbe.forget(event.getPlayer().getUniqueId());
    }

    private void sendPack(Player player) {
        // The send is scheduled, so the player may have left by the time it runs.
        if (!player.isOnline()) {
            return;
        }

        player.addResourcePack(
                packUuid,
                packUrl,
                packHashBytes,
                packPrompt,
                packRequired
        );
    }
}
