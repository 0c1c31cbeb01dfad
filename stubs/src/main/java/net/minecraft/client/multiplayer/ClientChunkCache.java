package net.minecraft.client.multiplayer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;

/** Stand-in for Minecraft's client chunk cache: a chunk that holds no block entity is not loaded. */
public class ClientChunkCache {
    private final List<BlockEntity> blockEntities;

    ClientChunkCache(List<BlockEntity> blockEntities) { this.blockEntities = blockEntities; }

    public LevelChunk getChunkNow(int chunkX, int chunkZ) {
        Map<BlockPos, BlockEntity> inChunk = new HashMap<>();
        for (BlockEntity e : blockEntities) {
            BlockPos p = e.getBlockPos();
            if (p.getX() >> 4 == chunkX && p.getZ() >> 4 == chunkZ) inChunk.put(p, e);
        }
        // Each call builds a new chunk object, unlike Minecraft's cache.
        return inChunk.isEmpty() ? null : new LevelChunk(inChunk);
    }
}
