package net.minecraft.client.gui;

/** Stand-in for Minecraft's font: 6 pixels a character. */
public class Font {
    /**
     * Fixed width per character; Minecraft measures each glyph.
     */
    public int width(String s) { return s.length() * 6; }
}
