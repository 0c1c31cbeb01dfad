package com.mojang.blaze3d.platform;

/** Stand-in for Minecraft's game window: its GLFW handle. */
public class Window {
    /**
     * Always 1 here, not a real GLFW window handle.
     */
    public long getWindow() { return 1L; }
}
