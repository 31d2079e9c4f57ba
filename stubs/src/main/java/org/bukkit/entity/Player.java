// Stand-in for the Bukkit API: a connected player and its client.
package org.bukkit.entity;

import io.papermc.paper.math.Position;
import io.papermc.paper.threadedregions.scheduler.EntityScheduler;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.TileState;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.sign.Side;

public interface Player {

    UUID getUniqueId();

    String getName();

    boolean isOnline();

    Location getLocation();

    World getWorld();

    EntityScheduler getScheduler();

    void sendBlockChange(Location location, BlockData data);

    void sendBlockUpdate(Location location, TileState tileState);

    void openVirtualSign(Position position, Side side);

    void addResourcePack(UUID id, String url, byte[] hash, String prompt, boolean force);
}
