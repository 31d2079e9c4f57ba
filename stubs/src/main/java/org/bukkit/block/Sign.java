// Stand-in for the Bukkit API: a sign's block entity.
package org.bukkit.block;

import org.bukkit.block.sign.Side;
import org.bukkit.block.sign.SignSide;

public interface Sign extends TileState {

    SignSide getSide(Side side);
}
