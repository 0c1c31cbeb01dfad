package org.lwjgl.glfw;

/** Stand-in for GLFW's keyboard of the game window: the one key held down, set by the stand-in game. */
public final class GLFW {
    public static int down = -1;

    /**
     * The window argument is ignored.
     */
    public static int glfwGetKey(long window, int key) { return key == down ? 1 : 0; }
}
