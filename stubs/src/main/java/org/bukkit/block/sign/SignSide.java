// Stand-in for the Bukkit API: one side of a sign.
package org.bukkit.block.sign;

import net.kyori.adventure.text.Component;

public interface SignSide {

    void line(int index, Component line);
}
