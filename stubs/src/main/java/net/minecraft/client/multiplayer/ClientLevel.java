package net.minecraft.client.multiplayer;

import java.util.List;

import net.minecraft.world.level.block.entity.BlockEntity;

/** Stand-in for Minecraft's client level: its block entities, also served chunk by chunk. */
public class ClientLevel {
    private final List<BlockEntity> blockEntities;

    public ClientLevel(List<BlockEntity> blockEntities) { this.blockEntities = blockEntities; }

    public List<BlockEntity> getBlockEntities() { return blockEntities; }

    /**
     * A new cache on each call; Minecraft keeps one per level.
     */
    public ClientChunkCache getChunkSource() { return new ClientChunkCache(blockEntities); }
}
