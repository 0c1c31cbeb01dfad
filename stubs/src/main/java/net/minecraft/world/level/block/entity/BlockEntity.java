package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;

/** Stand-in for Minecraft's block entity: its position. */
public class BlockEntity {
    /**
     * Public and mutable here; Minecraft's is protected and final.
     */
    public BlockPos worldPosition;

    public BlockPos getBlockPos() { return worldPosition; }
}
