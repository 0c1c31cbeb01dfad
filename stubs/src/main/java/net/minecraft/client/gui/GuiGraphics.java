package net.minecraft.client.gui;

/** Stand-in for Minecraft's drawing calls: a 400 x 240 screen that prints each draw. */
public class GuiGraphics {
    /**
     * Fixed size; in Minecraft this depends on the window and GUI scale.
     */
    public int guiWidth() { return 400; }

    public int guiHeight() { return 240; }

    public void text(Font font, String s, int x, int y, int color, boolean shadow) {
        System.out.printf("text %d %d %08X %s%n", x, y, color, s);
    }

    public void fill(int x1, int y1, int x2, int y2, int color) {
        System.out.printf("fill %d %d %d %d %08X%n", x1, y1, x2, y2, color);
    }
}
