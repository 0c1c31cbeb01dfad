package net.minecraft.world.level.block.entity;

/** Stand-in for Minecraft's block entity of this kind. */
public class BarrelBlockEntity extends BlockEntity {}
