package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;
import net.minecraft.client.gui.Font;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;

/** Stand-in for Minecraft's client: level, player, open screen (null when none), font and window. */
public class Minecraft {
    public ClientLevel level;
    public LocalPlayer player;
    /**
     * A plain Object here; in Minecraft this field is a Screen.
     */
    public Object screen;
    public final Font font = new Font();
    private final Window window = new Window();

    public Window getWindow() { return window; }
}
