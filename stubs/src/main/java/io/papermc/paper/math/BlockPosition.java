// Stand-in for the Paper API: the position of a block.
package io.papermc.paper.math;

public interface BlockPosition extends Position {

    record Of(int blockX, int blockY, int blockZ) implements BlockPosition {
    }
}
