// Stand-in for a connected player, its scheduler and its client: the client keeps the blocks and block
// entities sent to it, and answers an open sign editor with the lines as its own translations render them.
package standin;

import io.papermc.paper.event.packet.UncheckedSignChangeEvent;
import io.papermc.paper.math.BlockPosition;
import io.papermc.paper.math.Position;
import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TranslatableComponent;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.TileState;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.sign.Side;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public class StandInPlayer implements Player, EntityScheduler {

    /** A resource pack offered to the client. */
    public record Offer(UUID id, String url, byte[] hash, String prompt, boolean required) {
    }

    private final StandInServer server;
    private final String name;
    private final Map<String, String> translations;
    private final Map<BlockPosition, BlockData> shownBlocks = new HashMap<>();
    private final Map<BlockPosition, TileState> shownBlockEntities = new HashMap<>();
    private final List<Offer> offers = new ArrayList<>();
    private Location location;
    private BlockPosition openSign;
    private boolean online = true;

    StandInPlayer(StandInServer server, String name, Map<String, String> translations, Location location) {
        this.server = server;
        this.name = name;
        this.translations = translations;
        this.location = location;
    }

    @Override
    public UUID getUniqueId() {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes());
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    void disconnect() {
        online = false;
    }

    /** Players stand on whole blocks here. */
    @Override
    public Location getLocation() {
        return location.toBlockLocation();
    }

    public void teleport(Location location) {
        this.location = location;
    }

    @Override
    public World getWorld() {
        return location.getWorld();
    }

    @Override
    public EntityScheduler getScheduler() {
        return this;
    }

    @Override
    public ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired) {
        return runDelayed(plugin, task, retired, 1);
    }

    /** The task runs only while the player is online; else retired runs, if given. */
    @Override
    public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired, long delayTicks) {
        // This stub always returns a task, even after quit; Paper returns null for an entity
        // already removed.
        ScheduledTask scheduled = new ScheduledTask() {
        };
        server.schedule(Math.max(1, delayTicks), () -> {
            if (online) {
                task.accept(scheduled);
            } else if (retired != null) {
                retired.run();
            }
        });
        return scheduled;
    }

    /** Replacing the sign under the open editor closes it; a tick later the client sends its lines. */
    @Override
    public void sendBlockChange(Location location, BlockData data) {
        BlockPosition position = at(location);
        shownBlocks.put(position, data);
        TileState replaced = shownBlockEntities.remove(position);
        if (position.equals(openSign) && data.getMaterial() != Material.OAK_SIGN
                && replaced instanceof StandInWorld.SignState sign) {
            openSign = null;
            List<Component> lines = Arrays.stream(sign.lines).map(this::render).toList();
            run(null, task -> server.callEvent(new UncheckedSignChangeEvent(this, position, lines)), null);
        }
    }

    @Override
    public void sendBlockUpdate(Location location, TileState tileState) {
        shownBlockEntities.put(at(location), tileState);
    }

    /** Opens the editor when the client shows a sign at that position. */
    @Override
    public void openVirtualSign(Position position, Side side) {
        BlockPosition sign = Position.block(position.blockX(), position.blockY(), position.blockZ());
        if (shownBlockEntities.get(sign) instanceof StandInWorld.SignState) {
            openSign = sign;
        }
    }

    @Override
    public void addResourcePack(UUID id, String url, byte[] hash, String prompt, boolean force) {
        offers.add(new Offer(id, url, hash, prompt, force));
    }

    public List<Offer> offers() {
        return offers;
    }

    public BlockData shownBlock(Location location) {
        return shownBlocks.get(at(location));
    }

    public TileState shownBlockEntity(Location location) {
        return shownBlockEntities.get(at(location));
    }

    /** A translatable line shows the client's own translation for its key, else its fallback. */
    private Component render(Component line) {
        if (line instanceof TranslatableComponent translatable) {
            String fallback = Objects.requireNonNullElse(translatable.fallback(), translatable.key());
            return Component.text(translations.getOrDefault(translatable.key(), fallback));
        }
        return line;
    }

    private static BlockPosition at(Location location) {
        return Position.block(location.getBlockX(), location.getBlockY(), location.getBlockZ());
    }
}
