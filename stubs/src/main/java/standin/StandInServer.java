// Stand-in for a Paper server: loads the plugin that paper-plugin.yml names, runs datapack discovery,
// hands events to listeners in priority order, passes ticks and lets players join and quit.
package standin;

import io.papermc.paper.ServerBuildInfo;
import io.papermc.paper.datapack.DatapackRegistrar;
import io.papermc.paper.event.player.PlayerClientLoadedWorldEvent;
import io.papermc.paper.plugin.bootstrap.BootstrapContext;
import io.papermc.paper.plugin.bootstrap.PluginBootstrap;
import io.papermc.paper.plugin.lifecycle.event.LifecycleEventManager;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Consumer;
import java.util.zip.ZipFile;

import net.kyori.adventure.text.logger.slf4j.ComponentLogger;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class StandInServer implements Server, PluginManager, ServerBuildInfo,
        LifecycleEventManager<BootstrapContext>, DatapackRegistrar {

    private static StandInServer running;

    private record Handler(EventPriority priority, Object listener, Method method) {
    }

    private final String minecraftVersionId;
    private final StandInWorld world = new StandInWorld(-64);
    private final Map<Type<?, ?>, List<Consumer<?>>> lifecycleHandlers = new HashMap<>();
    private final Map<String, Path> datapacks = new LinkedHashMap<>();
    private final List<Handler> handlers = new ArrayList<>();
    private final TreeMap<Long, List<Runnable>> tasks = new TreeMap<>();
    private long tick;
    private JavaPlugin plugin;

    private StandInServer(String minecraftVersionId) {
        this.minecraftVersionId = minecraftVersionId;
    }

    public static ServerBuildInfo running() {
        return running;
    }

    /** Starts a server at that Minecraft version and loads the plugin on the class path into the plugins folder. */
    public static StandInServer start(String minecraftVersionId, Path plugins) throws Exception {
        running = new StandInServer(minecraftVersionId);
        running.load(plugins);
        return running;
    }

    private void load(Path plugins) throws Exception {
        Map<String, Object> description;
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("paper-plugin.yml")) {
            description = new Yaml().load(in);
        }
        String name = (String) description.get("name");
        Path dataFolder = plugins.resolve(name);

        PluginBootstrap bootstrapper = (PluginBootstrap) instantiate(description.get("bootstrapper"));
        bootstrapper.bootstrap(new BootstrapContext() {
            @Override
            public ComponentLogger getLogger() {
                return ComponentLogger.logger(name);
            }

            @Override
            public Path getDataDirectory() {
                return dataFolder;
            }

            @Override
            public LifecycleEventManager<BootstrapContext> getLifecycleManager() {
                return StandInServer.this;
            }
        });
        fire(LifecycleEvents.DATAPACK_DISCOVERY, () -> this);

        plugin = (JavaPlugin) instantiate(description.get("main"));
        plugin.init(this, name, dataFolder);
        plugin.onEnable();
    }

    private static Object instantiate(Object className) throws ReflectiveOperationException {
        return Class.forName((String) className).getConstructor().newInstance();
    }

    @Override
    public <E> void registerEventHandler(Type<BootstrapContext, E> type, Consumer<? super E> handler) {
        lifecycleHandlers.computeIfAbsent(type, t -> new ArrayList<>()).add(handler);
    }

    @SuppressWarnings("unchecked")
    private <E> void fire(Type<BootstrapContext, E> type, E event) {
        for (Consumer<?> handler : lifecycleHandlers.getOrDefault(type, List.of())) {
            ((Consumer<E>) handler).accept(event);
        }
    }

    /** Accepts a zip that holds pack.mcmeta. */
    @Override
    public void discoverPack(Path path, String id) throws IOException {
        try (ZipFile zip = new ZipFile(path.toFile())) {
            if (zip.getEntry("pack.mcmeta") == null) throw new IOException(path + " holds no pack.mcmeta");
        }
        datapacks.put(id, path);
    }

    public Map<String, Path> datapacks() {
        return datapacks;
    }

    @Override
    public String minecraftVersionId() {
        return minecraftVersionId;
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    /** Registers the listener's @EventHandler methods, even those of a class that is not public. */
    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // getMethods finds only public methods. Bukkit also scans the listener class's declared
        // methods, so a private @EventHandler that Bukkit would register is skipped here. The
        // plugin argument is ignored, where Bukkit refuses a plugin that is not enabled.
        for (Method method : listener.getClass().getMethods()) {
            EventHandler annotation = method.getAnnotation(EventHandler.class);
            if (annotation != null && method.getParameterCount() == 1) {
                method.setAccessible(true);
                handlers.add(new Handler(annotation.priority(), listener, method));
            }
        }
        handlers.sort(Comparator.comparing(Handler::priority));
    }

    /** Calls each handler that takes this event, LOWEST first, MONITOR last. */
    public <T extends Event> T callEvent(T event) {
        for (Handler handler : handlers) {
            if (handler.method().getParameterTypes()[0].isInstance(event)) {
                try {
                    // A handler's exception ends the call here and reaches the caller wrapped in
                    // IllegalStateException. Bukkit instead logs it and goes on to the remaining
                    // handlers.
                    handler.method().invoke(handler.listener(), event);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("Could not pass " + event.getClass().getSimpleName(), e);
                }
            }
        }
        return event;
    }

    void schedule(long delayTicks, Runnable task) {
        tasks.computeIfAbsent(tick + delayTicks, t -> new ArrayList<>()).add(task);
    }

    /** Lets that many ticks pass, running each tick's tasks in the order they were scheduled. */
    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            List<Runnable> due = tasks.remove(++tick);
            if (due != null) due.forEach(Runnable::run);
        }
    }

    public StandInWorld world() {
        return world;
    }

    /** The player joins at 0, 64, 0; its client has loaded the world a tick later. */
    public StandInPlayer join(String name, Map<String, String> translations) {
        StandInPlayer player = new StandInPlayer(this, name, translations, new Location(world, 0, 64, 0));
        callEvent(new PlayerJoinEvent(player));
        player.run(plugin, task -> callEvent(new PlayerClientLoadedWorldEvent(player)), null);
        return player;
    }

    public void quit(StandInPlayer player) {
        callEvent(new PlayerQuitEvent(player));
        player.disconnect();
    }

    public void stop() {
        // Only onDisable runs in this stub. Paper would also unregister a disabled plugin's
        // listeners and cancel its tasks, but both stay in place here.
        plugin.onDisable();
    }

    /** Arguments: minecraft-version plugins-folder player[=lang.json]... */
    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: <minecraft-version> <plugins-folder> <player>[=<lang.json>]...");
            System.exit(2);
        }
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] [%3$s] %5$s%6$s%n");
        StandInServer server = start(args[0], Path.of(args[1]));
        server.datapacks().forEach((id, path) -> System.out.println("Datapack registered: " + id + " at " + path));

        List<StandInPlayer> players = new ArrayList<>();
        for (int i = 2; i < args.length; i++) {
            String[] player = args[i].split("=", 2);
            Map<String, String> translations = player.length == 2
                    ? new Yaml().load(Files.readString(Path.of(player[1])))
                    : Map.of();
            players.add(server.join(player[0], translations));
        }
        // Past the probe's 60-tick timeout.
        server.tick(100);
        for (StandInPlayer player : players) {
            if (player.offers().isEmpty()) {
                System.out.println(player.getName() + " was offered no resource pack.");
            }
            for (StandInPlayer.Offer offer : player.offers()) {
                System.out.println(player.getName() + " was offered resource pack " + offer.id()
                        + " url=" + offer.url() + " sha1=" + HexFormat.of().formatHex(offer.hash())
                        + " prompt=\"" + offer.prompt() + "\" required=" + offer.required());
            }
            server.quit(player);
        }
        server.stop();
    }
}
