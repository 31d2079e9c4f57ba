// Stand-in for the Paper API: the player's client has loaded the world.
package io.papermc.paper.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerEvent;

public class PlayerClientLoadedWorldEvent extends PlayerEvent {

    public PlayerClientLoadedWorldEvent(Player player) {
        super(player);
    }
}
