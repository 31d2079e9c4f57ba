// Stand-in for the Bukkit API: a world of blocks.
package org.bukkit;

import org.bukkit.block.Block;

public interface World {

    int getMinHeight();

    Block getBlockAt(int x, int y, int z);
}
