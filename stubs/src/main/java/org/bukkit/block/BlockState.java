// Stand-in for the Bukkit API: a snapshot of a block.
package org.bukkit.block;

import org.bukkit.block.data.BlockData;

public interface BlockState {

    BlockData getBlockData();
}
