package net.fabricmc.fabric.api.client.rendering.v1.hud;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

/** Stand-in for Fabric API's HUD registry: the elements drawn each frame, in order. */
public final class HudElementRegistry {
    /**
     * Public here; Fabric API's registry exposes no such map.
     */
    public static final Map<Identifier, HudElement> ELEMENTS = new LinkedHashMap<>();

    public static void addLast(Identifier id, HudElement element) { ELEMENTS.put(id, element); }
}
