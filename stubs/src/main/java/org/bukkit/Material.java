// Stand-in for the Bukkit API: the block types that the plugin and the stand-in server use.
package org.bukkit;

import org.bukkit.block.data.BlockData;

import standin.StandInWorld;

public enum Material {
    STONE, CHEST, OAK_SIGN;

    public BlockData createBlockData() {
        return new StandInWorld.Data(this);
    }
}
