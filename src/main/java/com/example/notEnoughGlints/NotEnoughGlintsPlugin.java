package com.example.notEnoughGlints;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * NotEnoughGlints plugin.
 *
 * <p>This plugin:
 * <ul>
 *   <li>Downloads and registers the server-side datapack</li>
 *   <li>Sends the resource pack to joining players, with Fabric-mod detection</li>
 * </ul>
 *
 * <p>Players with the Fabric mod installed are not sent the resource pack while
 * "resource-pack.skip-if-fabric-mod" in config.yml is enabled (enabled by default).
 */
public class NotEnoughGlintsPlugin extends JavaPlugin {

    @Override
    public void onEnable() {
        // Writes the bundled default config if none exists, before any value is read.
        saveDefaultConfig();

        boolean autoSelect = getConfig().getBoolean("auto-select-packs", true);
        // Resolved again here, separately from bootstrap. Both read the same keys, so the resource
        // pack matches the registered datapack.
        GlintPacks.PackSpec packs = GlintPacks.resolve(
                autoSelect,
                getConfig().getString("datapack.url"),
                getConfig().getString("resource-pack.url"),
                getConfig().getString("resource-pack.sha1"),
                getConfig().getString("resource-pack.sha512"),
                getConfig().getString("resource-pack.uuid"));

        getLogger().info("Pack catalog       : " + packs.catalogId());
        getLogger().info("Auto-select packs  : " + autoSelect);
        getLogger().info("Resource pack SHA-1 : " + packs.resourcePackSha1());
        getLogger().info("Resource pack UUID  : " + packs.resourcePackUuid());
        getLogger().info("Resource pack URL   : " + packs.resourcePackUrl());
        getLogger().info("Datapack URL        : " + packs.datapackUrl());
        getLogger().info("Skip Fabric-mod clients : "
                + getConfig().getBoolean("resource-pack.skip-if-fabric-mod", true));

        ResourcePackListener listener = new ResourcePackListener(this, packs);
        getServer().getPluginManager().registerEvents(listener, this);
        // The probe's sign-change handler only receives client replies if it is registered as its
        // own listener.
        getServer().getPluginManager().registerEvents(listener.fabricModProbe(), this);
        getLogger().info("NotEnoughGlints enabled — resource pack is sent on join unless the Fabric mod is detected.");
    }

    @Override
    public void onDisable() {
        getLogger().info("NotEnoughGlints disabled.");
    }
}
