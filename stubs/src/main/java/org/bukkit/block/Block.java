// Stand-in for the Bukkit API: a block in a world.
package org.bukkit.block;

import org.bukkit.block.data.BlockData;

public interface Block {

    BlockData getBlockData();

    BlockState getState();
}
