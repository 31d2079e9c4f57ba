/*
 * Drives the plugin end to end through StandInServer, each test in its own temporary plugins
 * folder. A test writes config.yml and, when no download is wanted, a cached datapack zip, then
 * starts a server at a chosen Minecraft version. It then joins players, advances ticks and checks
 * the registered datapacks and the resource packs each client was offered. The probe tests rest on
 * the plugin opening a sign editor for each joining client. A client whose translations map
 * FabricModProbe.TRANSLATION_KEY to INSTALLED_TOKEN is offered nothing, and a client that never
 * answers gets the pack when the timeout ends.
 */
package com.example.notEnoughGlints;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import io.papermc.paper.event.packet.UncheckedSignChangeEvent;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.event.Cancellable;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInPlayer;
import standin.StandInServer;
import standin.StandInWorld;

/** Each job runs through the stand-in server, which loads the plugin from paper-plugin.yml. */
class NotEnoughGlintsTest {

    /**
     * The catalog entry expected on a 26.2 server, and the source of the values that
     * GlintPacks.resolve puts into a custom pack's blank fields.
     */
    private static final GlintPacks.PackSpec OLDER = GlintPacks.MC_26_1_26_2;

    /**
     * JUnit gives each test a fresh folder, so no config or cache leaks between tests. Within one
     * test, files persist across StandInServer.start calls, which the caching checks depend on.
     */
    @TempDir
    Path plugins;

    private Path dataDir() {
        // Must match the name in paper-plugin.yml, because StandInServer puts the plugin's data
        // folder at plugins/<name>.
        return plugins.resolve("NotEnoughGlints");
    }

    /**
     * The smallest zip that StandInServer.discoverPack accepts: it only checks that a pack.mcmeta
     * entry exists and never parses it.
     */
    private static byte[] packZip() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("pack.mcmeta"));
            zip.write("{\"pack\":{\"pack_format\":48,\"description\":\"test\"}}".getBytes());
        }
        return bytes.toByteArray();
    }

    private void write(String file, byte[] content) throws IOException {
        // The folder is created here because these files are written before the plugin ever runs.
        Files.createDirectories(dataDir());
        Files.write(dataDir().resolve(file), content);
    }

    /** A custom config whose datapack is already cached, so nothing is downloaded. */
    private StandInServer startCustom(String config) throws Exception {
        write(GlintPacks.CUSTOM_CACHE_FILENAME, packZip());
        write("config.yml", ("auto-select-packs: false\n" + config).getBytes());
        return StandInServer.start("26.2", plugins);
    }

    @Test
    void datapackIsDownloadedOnceAndRegisteredAtDiscovery() throws Exception {
        byte[] zip = packZip();
        AtomicInteger requests = new AtomicInteger();
        // Port 0 lets the system choose a free port, which is read back to build the URL.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/pack.zip", exchange -> {
            // Counts downloads, so the second start can be shown to have used the cache.
            requests.incrementAndGet();
            exchange.sendResponseHeaders(200, zip.length);
            exchange.getResponseBody().write(zip);
            exchange.close();
        });
        http.start();
        String url = "http://127.0.0.1:" + http.getAddress().getPort();
        try {
            // A file under the legacy cache name, which must be gone after the first start.
            write(GlintPacks.LEGACY_CACHE_FILENAME, zip);
            write("config.yml", ("auto-select-packs: false\ndatapack: {id: glints_test, url: '" + url
                    + "/pack.zip'}\n").getBytes());
            Path cache = dataDir().resolve(GlintPacks.CUSTOM_CACHE_FILENAME);

            StandInServer server = StandInServer.start("26.2", plugins);
            // The config's id is registered with the custom cache path, so the download was saved
            // there before discovery ran.
            assertEquals(Map.of("glints_test", cache), server.datapacks());
            assertArrayEquals(zip, Files.readAllBytes(cache));
            assertFalse(Files.exists(dataDir().resolve(GlintPacks.LEGACY_CACHE_FILENAME)));

            // The cached file is used on the next start.
            assertEquals(Map.of("glints_test", cache), StandInServer.start("26.2", plugins).datapacks());
            // One request over two starts.
            assertEquals(1, requests.get());

            // A 404 caches nothing and registers nothing, but the plugin still enables.
            Files.delete(cache);
            // No context matches /gone.zip, so HttpServer answers 404. Skipping is off, so the
            // join below gets its offer without waiting for the probe.
            write("config.yml", ("auto-select-packs: false\ndatapack: {url: '" + url + "/gone.zip'}\n"
                    + "resource-pack: {skip-if-fabric-mod: false}\n").getBytes());
            server = StandInServer.start("26.2", plugins);
            assertEquals(Map.of(), server.datapacks());
            assertFalse(Files.exists(cache));
            // No partial download may remain beside the cache under the .tmp name.
            assertFalse(Files.exists(cache.resolveSibling(cache.getFileName() + ".tmp")));
            StandInPlayer alex = server.join("Alex", Map.of());
            server.tick(1);
            // One tick is enough, because the client-loaded event fires a tick after joining.
            assertEquals(1, alex.offers().size());
        } finally {
            // Stops at once, without waiting for open exchanges.
            http.stop(0);
        }
    }

    @Test
    void enableWritesDefaultConfigAndAutoSelectFollowsTheServerVersion() throws Exception {
        byte[] bundled;
        // The same class-path resource that saveDefaultConfig copies when no config.yml exists.
        try (InputStream in = getClass().getResourceAsStream("/config.yml")) {
            bundled = in.readAllBytes();
        }
        // Both runs share one data folder, so the second run finds the config written by the first
        // and must leave it byte for byte as bundled.
        for (GlintPacks.PackSpec spec : List.of(GlintPacks.MC_26_3, OLDER)) {
            // The spec's own cache file is written first so no download is attempted.
            write(spec.datapackCacheFilename(), packZip());
            StandInServer server = StandInServer.start(spec == OLDER ? "26.2" : "26.3", plugins);
            assertArrayEquals(bundled, Files.readAllBytes(dataDir().resolve("config.yml")));

            StandInPlayer alex = server.join("Alex", Map.of());
            // The bundled config probes clients. A plain client answers within these 20 ticks,
            // well before the timeout.
            server.tick(20);
            assertEquals(1, alex.offers().size());
            assertEquals(spec.resourcePackUrl(), alex.offers().getFirst().url());
            assertEquals(spec.resourcePackUuid(), alex.offers().getFirst().id());
        }
    }

    @Test
    void joinSendsTheConfiguredPackWhenSkippingIsOff() throws Exception {
        // Every resource-pack field is set and skipping is off, so the offer must carry exactly
        // these values.
        StandInServer server = startCustom("""
                resource-pack:
                  url: 'http://127.0.0.1/glints.zip'
                  sha1: '00112233445566778899aabbccddeeff00112233'
                  uuid: '0f0e0d0c-0b0a-4908-8706-050403020100'
                  prompt: 'Take the glints'
                  required: false
                  skip-if-fabric-mod: false
                """);
        StandInPlayer alex = server.join("Alex", Map.of());
        server.tick(1);

        StandInPlayer.Offer offer = alex.offers().getFirst();
        assertEquals(1, alex.offers().size());
        assertEquals("http://127.0.0.1/glints.zip", offer.url());
        // The 40 hex digits become the 20 hash bytes.
        assertArrayEquals(HexFormat.of().parseHex("00112233445566778899aabbccddeeff00112233"), offer.hash());
        assertEquals(UUID.fromString("0f0e0d0c-0b0a-4908-8706-050403020100"), offer.id());
        assertEquals("Take the glints", offer.prompt());
        // required: false reaches addResourcePack as its force argument.
        assertFalse(offer.required());
    }

    @Test
    void probeWithholdsThePackFromModClientsAndRestoresTheBlock() throws Exception {
        StandInServer server = startCustom("");
        // The probe works at 0, 62, 0, two blocks under a player standing at 0, 64, 0. A chest
        // there lets the test check that the real block and its block entity are shown again
        // afterwards.
        server.world().setBlock(0, 62, 0, Material.CHEST);
        List<UncheckedSignChangeEvent> replies = new ArrayList<>();
        server.registerEvents(new Listener() {
            // MONITOR runs after the plugin's handlers, so the recorded events already carry their
            // cancelled state.
            @EventHandler(priority = EventPriority.MONITOR)
            public void onReply(UncheckedSignChangeEvent event) {
                replies.add(event);
            }
        }, null);

        StandInPlayer plain = server.join("Alex", Map.of());
        StandInPlayer modded = server.join("Steve",
                Map.of(FabricModProbe.TRANSLATION_KEY, FabricModProbe.INSTALLED_TOKEN));
        server.tick(20);
        assertEquals(1, plain.offers().size());
        assertEquals(List.of(), modded.offers());
        // One reply for each probed client. Both are cancelled, so neither reaches the world as a
        // sign edit.
        assertEquals(2, replies.size());
        assertTrue(replies.stream().allMatch(Cancellable::isCancelled));
        Location probe = new Location(server.world(), 0, 62, 0);
        assertEquals(Material.CHEST, plain.shownBlock(probe).getMaterial());
        assertEquals(Material.CHEST, plain.shownBlockEntity(probe).getBlockData().getMaterial());

        // A player who left the probe's world keeps the editor open: only the timeout sends the pack.
        StandInPlayer traveller = server.join("Alex2", Map.of());
        server.tick(2);
        // StandInWorld(0) is a different world from the server's, so the probe's block change no
        // longer reaches the open editor.
        traveller.teleport(new Location(new StandInWorld(0), 0, 64, 0));
        // Join plus 2 plus 58 is 60 ticks with no offer; 5 more ticks bring the offer, so the
        // timeout ends between tick 60 and tick 65.
        server.tick(58);
        assertEquals(List.of(), traveller.offers());
        server.tick(5);
        assertEquals(1, traveller.offers().size());
    }

    @Test
    void quitDuringTheProbeSendsNothingAndTheNextConnectionIsProbedAgain() throws Exception {
        StandInServer server = startCustom("");
        StandInPlayer alex = server.join("Alex", Map.of());
        // Quitting at tick 5 is mid-probe. The 80 later ticks pass the timeout, but the scheduled
        // tasks see the player offline, so nothing is offered.
        server.tick(5);
        server.quit(alex);
        server.tick(80);
        assertEquals(List.of(), alex.offers());

        // The same name gives the same UUID, so this passes only if the plugin dropped the earlier
        // probe state on quit and probes again.
        StandInPlayer again = server.join("Alex", Map.of());
        server.tick(20);
        assertEquals(1, again.offers().size());
    }

    @Test
    void customPackFillsEachBlankFromTheOlderCatalog() {
        // The whitespace-only datapack URL, null SHA-1, empty SHA-512 and unparsable UUID each
        // fall back to OLDER's value. The given resource-pack URL is kept.
        assertEquals(new GlintPacks.PackSpec("custom", OLDER.datapackUrl(), GlintPacks.CUSTOM_CACHE_FILENAME,
                        "http://127.0.0.1/glints.zip", OLDER.resourcePackSha1(), OLDER.resourcePackSha512(),
                        OLDER.resourcePackUuid()),
                GlintPacks.resolve(false, " ", "http://127.0.0.1/glints.zip", null, "", "not-a-uuid"));
    }

    @Test
    void minorVersionComesFromTheSecondPart() {
        // Text after the minor digits is ignored, and a missing or non-numeric second part gives
        // 0.
        assertEquals(3, GlintPacks.minecraftMinor("26.3-rc1"));
        assertEquals(0, GlintPacks.minecraftMinor("26"));
        assertEquals(0, GlintPacks.minecraftMinor("26.x"));
    }
}
