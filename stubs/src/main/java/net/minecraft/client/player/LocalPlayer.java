package net.minecraft.client.player;

import net.minecraft.core.BlockPos;

/** Stand-in for Minecraft's client player: where it stands. */
public record LocalPlayer(BlockPos blockPosition) {}
