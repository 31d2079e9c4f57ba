/*
 * Prepares the datapack during server bootstrap. It removes an old cache file, reads config.yml
 * directly with SnakeYAML and resolves the pack spec from it. It downloads the spec's datapack zip
 * into the data directory only if it is not already cached, then registers a datapack discovery
 * handler that adds the cached zip under the configured id. If the download fails, the handler is
 * never registered for this run.
 */
package com.example.notEnoughGlints;

import io.papermc.paper.plugin.bootstrap.BootstrapContext;
import io.papermc.paper.plugin.bootstrap.PluginBootstrap;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents;

import java.io.BufferedReader;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.YAMLException;

public class NotEnoughGlintsBootstrap implements PluginBootstrap {

    @Override
    public void bootstrap(@NotNull BootstrapContext context) {
        Logger logger = context.getLogger();
        Path dataDir = context.getDataDirectory();

        // Removing the old cache comes first and does not depend on the config; a failed delete
        // only logs a warning.
        deleteLegacyCache(dataDir, logger);

        Map<String, Object> config = loadConfig(dataDir, logger);
        GlintPacks.PackSpec packs = resolvePacks(config);
        String datapackId = readDatapackId(config);
        // Each built-in catalog caches under its own filename, so a change of server version
        // downloads a new file, while files of other catalogs are left in place.
        Path cacheFile = dataDir.resolve(packs.datapackCacheFilename());

        logger.info("[NotEnoughGlints] Using pack catalog '" + packs.catalogId() + "'.");

        // Presence of the file alone decides; a cached file is reused without comparing it to any
        // hash.
        if (!Files.exists(cacheFile)) {
            logger.info("[NotEnoughGlints] Datapack not cached — downloading from Modrinth...");
            try {
                Files.createDirectories(dataDir);
                downloadFile(packs.datapackUrl(), cacheFile);
                logger.info("[NotEnoughGlints] Datapack downloaded and cached successfully.");
            } catch (Exception e) {
                logger.error("[NotEnoughGlints] Failed to download datapack: " + e.getMessage());
                logger.error("[NotEnoughGlints] The datapack will not be registered this session.");
                // Returning here skips the registration below, so no datapack is discovered this
                // run.
                return;
            }
        } else {
            logger.info("[NotEnoughGlints] Datapack cache found — skipping download.");
        }

        // The handler runs later, at datapack discovery, using the cache path and id captured now.
        context.getLifecycleManager().registerEventHandler(
                LifecycleEvents.DATAPACK_DISCOVERY,
                event -> {
                    try {
                        event.registrar().discoverPack(cacheFile, datapackId);
                        logger.info("[NotEnoughGlints] Datapack '" + datapackId + "' registered.");
                    } catch (Exception e) {
                        logger.error("[NotEnoughGlints] Failed to register datapack: " + e.getMessage());
                    }
                }
        );
    }

    private GlintPacks.PackSpec resolvePacks(Map<String, Object> root) {
        // A missing or unreadable setting means automatic selection, which matches the default
        // used when the plugin enables.
        boolean autoSelect = readBoolean(root, "auto-select-packs", true);
        if (autoSelect) {
            return GlintPacks.selectForServer();
        }

        // Missing or non-map sections become empty maps, so each value below is null and resolve
        // substitutes its built-in default.
        Map<?, ?> resourcePack = section(root, "resource-pack");
        Map<?, ?> datapack = section(root, "datapack");
        return GlintPacks.resolve(
                false,
                stringValue(datapack, "url"),
                stringValue(resourcePack, "url"),
                stringValue(resourcePack, "sha1"),
                stringValue(resourcePack, "sha512"),
                stringValue(resourcePack, "uuid"));
    }

    private void deleteLegacyCache(Path dataDir, Logger logger) {
        Path legacy = dataDir.resolve(GlintPacks.LEGACY_CACHE_FILENAME);
        try {
            if (Files.deleteIfExists(legacy)) {
                logger.info("[NotEnoughGlints] Removed legacy datapack cache '"
                        + GlintPacks.LEGACY_CACHE_FILENAME + "'.");
            }
        } catch (IOException e) {
            logger.warn("[NotEnoughGlints] Could not delete legacy datapack cache: " + e.getMessage());
        }
    }

    private String readDatapackId(Map<String, Object> root) {
        String id = stringValue(section(root, "datapack"), "id");
        // stringValue already maps blank to null; the blank check here only repeats it.
        return id == null || id.isBlank() ? GlintPacks.DEFAULT_DATAPACK_ID : id;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> loadConfig(Path dataDir, Logger logger) {
        Path configFile = dataDir.resolve("config.yml");
        // Without a config file every setting uses its default.
        if (!Files.exists(configFile)) return Map.of();

        try (BufferedReader reader = Files.newBufferedReader(configFile)) {
            Object loaded = new Yaml().load(reader);
            // The cast checks no key types; the map is only ever read with String keys. An empty
            // document or a top-level list is not a map and falls through to the empty map.
            if (loaded instanceof Map<?, ?> map) return (Map<String, Object>) map;
        } catch (IOException | YAMLException e) {
            // An unreadable or malformed file is logged and treated like a missing one.
            logger.warn("[NotEnoughGlints] Could not read config.yml in bootstrap: " + e.getMessage());
        }
        return Map.of();
    }

    private static Map<?, ?> section(Map<String, Object> root, String key) {
        if (root == null) return Map.of();
        Object section = root.get(key);
        // A key holding a scalar or list counts as an absent section.
        return section instanceof Map<?, ?> map ? map : Map.of();
    }

    private static String stringValue(Map<?, ?> section, String key) {
        Object value = section.get(key);
        // Only non-blank strings count; an unquoted number or boolean that YAML parses as another
        // type is treated as unset.
        return value instanceof String s && !s.isBlank() ? s : null;
    }

    private static boolean readBoolean(Map<String, Object> root, String key, boolean fallback) {
        if (root == null) {
            return fallback;
        }
        Object value = root.get(key);
        // A YAML boolean is used as is, while a quoted string goes through parseBoolean: "TRUE"
        // gives true and "yes" gives false.
        if (value instanceof Boolean b) {
            return b;
        }
        if (value instanceof String s && !s.isBlank()) {
            return Boolean.parseBoolean(s);
        }
        return fallback;
    }

    private void downloadFile(String url, Path target) throws IOException, InterruptedException {
        // Redirects are followed whatever their target scheme.
        HttpClient client = HttpClient.newBuilder()
                .followRedirects(HttpClient.Redirect.ALWAYS)
                .build();

        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(url))
                .header("User-Agent", GlintPacks.PLUGIN_USER_AGENT)
                .GET()
                .build();

        // The body is written to a sibling temp file, for example "pack.zip.tmp" next to
        // "pack.zip", so the target name only ever appears for a complete download.
        Path temp = target.resolveSibling(target.getFileName() + ".tmp");
        try {
            HttpResponse<Path> response = client.send(request, HttpResponse.BodyHandlers.ofFile(temp));
            // Only status 200 is accepted; any other status removes the partial body and fails
            // with the status and URL.
            if (response.statusCode() == 200) {
                Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } else {
                Files.deleteIfExists(temp);
                throw new IOException("Unexpected HTTP " + response.statusCode() + " from: " + url);
            }
        } catch (Exception e) {
            Files.deleteIfExists(temp);
            throw e;
        }
    }
}
