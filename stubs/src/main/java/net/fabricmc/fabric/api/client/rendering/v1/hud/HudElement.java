package net.fabricmc.fabric.api.client.rendering.v1.hud;

import net.minecraft.client.gui.GuiGraphics;

/** Stand-in for Fabric API's HUD element. */
public interface HudElement {
    /**
     * Fabric API's render also receives a tick counter; this one does not.
     */
    void render(GuiGraphics graphics);
}
