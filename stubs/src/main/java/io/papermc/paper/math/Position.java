// Stand-in for the Paper API: a position in a world.
package io.papermc.paper.math;

public interface Position {

    static BlockPosition block(int x, int y, int z) {
        return new BlockPosition.Of(x, y, z);
    }

    int blockX();

    int blockY();

    int blockZ();
}
