// Stand-in for the Bukkit API: a block's type and properties.
package org.bukkit.block.data;

import org.bukkit.Material;
import org.bukkit.block.BlockState;

public interface BlockData extends Cloneable {

    Material getMaterial();

    BlockData clone();

    BlockState createBlockState();
}
