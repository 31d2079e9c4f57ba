/*
 * Holds the two built-in pack catalogs and picks one of them, or builds a custom spec. Automatic
 * selection compares the minor number of the running server's version id with 3. Manual selection
 * fills each blank config value from the older built-in catalog. Both the bootstrap and the
 * enabled plugin call resolve or selectForServer, so both derive the same spec from the same
 * settings.
 */
package com.example.notEnoughGlints;

import io.papermc.paper.ServerBuildInfo;

import java.util.UUID;

/**
 * Pack URLs, hashes, and UUIDs for each supported pack catalog.
 *
 * <p>When {@code auto-select-packs} is enabled, the pack set matches Minecraft
 * 26.3+ ({@code mc26.3}) vs older releases ({@code mc26.1-26.2}).
 * When disabled, packs are read from {@code config.yml}.
 */
public final class GlintPacks {

    public static final String PLUGIN_USER_AGENT = "NotEnoughGlints-Plugin/1.5";
    public static final String DEFAULT_DATAPACK_ID = "not_enough_glints";
    public static final String LEGACY_CACHE_FILENAME = "not_enough_glints_datapack.zip";
    public static final String CUSTOM_CACHE_FILENAME = "not_enough_glints_datapack-custom.zip";
    public static final String DEFAULT_PROMPT = "This server uses the NotEnoughGlints resource pack.";

    /**
     * catalogId names the spec in logs, and datapackCacheFilename is the file the bootstrap caches
     * the datapack under; the resource pack fields go to players.
     */
    public record PackSpec(
            String catalogId,
            String datapackUrl,
            String datapackCacheFilename,
            String resourcePackUrl,
            String resourcePackSha1,
            String resourcePackSha512,
            UUID resourcePackUuid) {
    }

    /** Modrinth downloads for Minecraft 26.1 and 26.2. */
    public static final PackSpec MC_26_1_26_2 = new PackSpec(
            "mc26.1-26.2",
            "https://cdn.modrinth.com/data/RRCbhkMA/versions/gaXladiT/NotEnoughGlintsData-1.4.5-mc26.1-26.2.zip?mr_download_reason=standalone",
            "not_enough_glints_datapack-1.4.5-mc26.1-26.2.zip",
            "https://cdn.modrinth.com/data/RRCbhkMA/versions/gaXladiT/NotEnoughGlintsResource-1.4.5-mc26.1-26.2.zip?mr_download_reason=standalone",
            "e3a810bbac4050146442da21e5fbd5635cfe4334",
            "f6eabec83377bedf757731545ec7d40be1516f37d4af633a889ac5ca28d5a45d7105da882df0dab57fa163c0fd147b90c275901c2031231ea53c3e61e1c91793",
            UUID.fromString("3e7fc4a2-1b0d-5f8e-9c2a-6d4b7f1e0a3c"));

    /** Modrinth downloads for Minecraft 26.3+. */
    public static final PackSpec MC_26_3 = new PackSpec(
            "mc26.3",
            "https://cdn.modrinth.com/data/RRCbhkMA/versions/nxXItF0t/NotEnoughGlintsData-1.4.5-mc26.3.zip?mr_download_reason=standalone",
            "not_enough_glints_datapack-1.4.5-mc26.3.zip",
            "https://cdn.modrinth.com/data/RRCbhkMA/versions/nxXItF0t/NotEnoughGlintsResource-1.4.5-mc26.3.zip?mr_download_reason=standalone",
            "d14edfb287655faeaf8ca0ea10b34767b4029992",
            "bddba8bce1c76f308b96f2302c5c5b5e8417c45720d16a570d8f9911e6b15e03e33b407676f4616f20eb2f62ceadebdaf5afdb67f7c6040e2f03fbe81ce6230b",
            UUID.fromString("a91c6e04-2d8f-5b17-8e3a-7c5d0f9b4a12"));

    private GlintPacks() {
    }

    public static PackSpec selectForServer() {
        return selectForVersionId(ServerBuildInfo.buildInfo().minecraftVersionId());
    }

    static PackSpec selectForVersionId(String minecraftVersionId) {
        // Example: "26.3" gives minor 3 and selects MC_26_3, while "26.2" gives 2 and "26.1" gives
        // 1, both selecting MC_26_1_26_2; an id that parses to 0 also gets the older catalog.
        return minecraftMinor(minecraftVersionId) >= 3 ? MC_26_3 : MC_26_1_26_2;
    }

    public static PackSpec resolve(
            boolean autoSelect,
            String customDatapackUrl,
            String customResourcePackUrl,
            String customSha1,
            String customSha512,
            String customUuid) {
        if (autoSelect) {
            // With auto-selection on, every custom argument is ignored.
            return selectForServer();
        }

        String resourcePackUrl = blankToNull(customResourcePackUrl);
        String sha1 = blankToNull(customSha1);
        String sha512 = blankToNull(customSha512);
        // A blank or malformed UUID falls back to the built-in one rather than failing.
        UUID resourcePackUuid = parseUuidOrDefault(customUuid, MC_26_1_26_2.resourcePackUuid());

        // Each field falls back on its own, so a custom resource pack URL with blank hashes is
        // paired with the built-in catalog's hashes.
        String datapackUrl = blankToNull(customDatapackUrl);
        if (datapackUrl == null) {
            datapackUrl = MC_26_1_26_2.datapackUrl();
        }
        if (resourcePackUrl == null) {
            resourcePackUrl = MC_26_1_26_2.resourcePackUrl();
        }
        if (sha1 == null) {
            sha1 = MC_26_1_26_2.resourcePackSha1();
        }
        if (sha512 == null) {
            sha512 = MC_26_1_26_2.resourcePackSha512();
        }

        return new PackSpec(
                "custom",
                datapackUrl,
                CUSTOM_CACHE_FILENAME,
                resourcePackUrl,
                sha1,
                sha512,
                resourcePackUuid);
    }

    /** Minor version from ids like {@code 26.3} or {@code 1.21.11}. */
    static int minecraftMinor(String minecraftVersionId) {
        // Null, blank or one-part ids give 0, which selects the older catalog.
        if (minecraftVersionId == null || minecraftVersionId.isBlank()) {
            return 0;
        }
        // Splitting on both dots and hyphens makes "26.3-pre1" yield parts 26, 3 and pre1, so its
        // minor is 3.
        String[] parts = minecraftVersionId.split("[.\\-]");
        if (parts.length < 2) {
            return 0;
        }
        try {
            return Integer.parseInt(parts[1]);
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }

    private static String blankToNull(String value) {
        // Empty and whitespace-only values count as unset.
        return value == null || value.isBlank() ? null : value;
    }

    private static UUID parseUuidOrDefault(String value, UUID fallback) {
        if (value == null || value.isBlank()) {
            return fallback;
        }
        try {
            return UUID.fromString(value);
        } catch (IllegalArgumentException ignored) {
            return fallback;
        }
    }
}
