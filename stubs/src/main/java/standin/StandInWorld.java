// Stand-in for a Paper server's world: stone wherever no block was set; a chest or a sign has a block entity.
package standin;

import io.papermc.paper.math.BlockPosition;
import io.papermc.paper.math.Position;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.Sign;
import org.bukkit.block.TileState;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.sign.Side;
import org.bukkit.block.sign.SignSide;

public class StandInWorld implements World {

    private final int minHeight;
    private final Map<BlockPosition, BlockData> blocks = new HashMap<>();

    public StandInWorld(int minHeight) {
        this.minHeight = minHeight;
    }

    @Override
    public int getMinHeight() {
        return minHeight;
    }

    @Override
    public Block getBlockAt(int x, int y, int z) {
        BlockData data = blocks.getOrDefault(Position.block(x, y, z), Material.STONE.createBlockData());
        return new Block() {
            @Override
            public BlockData getBlockData() {
                return data;
            }

            @Override
            public BlockState getState() {
                return data.createBlockState();
            }
        };
    }

    public void setBlock(int x, int y, int z, Material material) {
        blocks.put(Position.block(x, y, z), material.createBlockData());
    }

    /** A block's data: its material alone. */
    public record Data(Material getMaterial) implements BlockData {

        @Override
        public Data clone() {
            return new Data(getMaterial);
        }

        @Override
        public BlockState createBlockState() {
            return switch (getMaterial) {
                case STONE -> new State(this);
                case CHEST -> new Tile(this);
                case OAK_SIGN -> new SignState(this);
            };
        }
    }

    public static class State implements BlockState {

        private final BlockData data;

        State(BlockData data) {
            this.data = data;
        }

        @Override
        public BlockData getBlockData() {
            return data;
        }
    }

    public static class Tile extends State implements TileState {

        Tile(BlockData data) {
            super(data);
        }
    }

    /** A sign's block entity; only the front side is kept. */
    public static class SignState extends Tile implements Sign {

        final Component[] lines = new Component[4];

        SignState(BlockData data) {
            super(data);
            Arrays.fill(lines, Component.empty());
        }

        @Override
        public SignSide getSide(Side side) {
            // The side argument is ignored, so asking for the back returns the same four lines as
            // the front, unlike Paper, where each side of a sign holds its own text.
            return (index, line) -> lines[index] = line;
        }
    }
}
