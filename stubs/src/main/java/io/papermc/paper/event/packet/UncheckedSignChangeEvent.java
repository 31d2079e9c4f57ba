// Stand-in for the Paper API: a client's sign edit at a position the server holds no sign for.
package io.papermc.paper.event.packet;

import io.papermc.paper.math.BlockPosition;

import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.player.PlayerEvent;

public class UncheckedSignChangeEvent extends PlayerEvent implements Cancellable {

    private final BlockPosition editedBlockPosition;
    private final List<Component> lines;
    private boolean cancelled;

    public UncheckedSignChangeEvent(Player player, BlockPosition editedBlockPosition, List<Component> lines) {
        super(player);
        this.editedBlockPosition = editedBlockPosition;
        this.lines = lines;
    }

    public BlockPosition getEditedBlockPosition() {
        return editedBlockPosition;
    }

    public List<Component> lines() {
        return lines;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }
}
