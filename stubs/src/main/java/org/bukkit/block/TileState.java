// Stand-in for the Bukkit API: a snapshot of a block that has a block entity.
package org.bukkit.block;

public interface TileState extends BlockState {
}
