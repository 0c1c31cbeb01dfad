package net.minecraft.client.main;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElement;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import org.lwjgl.glfw.GLFW;

/**
 * Stand-in game: does the host's part and no more. Like the loader, it starts the client entrypoints of every
 * fabric.mod.json on the classpath; it builds the level and the player from a world file ("player X Y Z",
 * "KIND X Y Z", '#' starts a comment); then each line of standard input (a key held for one tick and released
 * for the next, or "wait N" ticks) is followed by one frame, printed draw by draw.
 */
public final class Main {
    private static final Map<String, Integer> KEYS = Map.of(
            "h", 72, "up", 265, "down", 264, "left", 263, "right", 262, "enter", 257, "space", 32);
    private static final Pattern CLIENT = Pattern.compile("\"client\"\\s*:\\s*\\[([^\\]]*)\\]");
    private static final Pattern NAME = Pattern.compile("\"([^\"]+)\"");

    public final Minecraft minecraft = new Minecraft();
    private int ticks = 0;

    /**
     * Unlike the Fabric loader, this reads entrypoints with a regex over the "client" array only
     * and builds each class with its no-argument constructor; it supports no adapters or object
     * forms.
     */
    public Main(Path world) throws Exception {
        for (URL url : Collections.list(Main.class.getClassLoader().getResources("fabric.mod.json"))) {
            String json;
            try (InputStream in = url.openStream()) { json = new String(in.readAllBytes(), StandardCharsets.UTF_8); }
            Matcher client = CLIENT.matcher(json);
            if (!client.find()) continue;
            for (Matcher name = NAME.matcher(client.group(1)); name.find(); )
                ((ClientModInitializer) Class.forName(name.group(1)).getConstructor().newInstance()).onInitializeClient();
        }
        List<BlockEntity> entities = new ArrayList<>();
        for (String line : Files.readAllLines(world)) {
            String[] w = line.replaceAll("#.*", "").trim().split("\\s+");
            if (w.length < 4) continue;
            BlockPos pos = new BlockPos(Integer.parseInt(w[1]), Integer.parseInt(w[2]), Integer.parseInt(w[3]));
            if (w[0].equals("player")) { minecraft.player = new LocalPlayer(pos); continue; }
            BlockEntity entity = (BlockEntity) Class.forName("net.minecraft.world.level.block.entity." + w[0])
                    .getConstructor().newInstance();
            entity.worldPosition = pos;
            entities.add(entity);
        }
        minecraft.level = new ClientLevel(entities);
    }

    public void command(String line) {
        String[] w = line.trim().split("\\s+");
        if (w[0].equals("wait")) {
            for (int i = Integer.parseInt(w[1]); i > 0; i--) tick();
        } else if (KEYS.containsKey(w[0])) {
            GLFW.down = KEYS.get(w[0]);
            tick();
            GLFW.down = -1;
            tick();
        }
    }

    private void tick() {
        ticks++;
        for (ClientTickEvents.EndTick listener : ClientTickEvents.END_CLIENT_TICK.listeners) listener.onEndTick(minecraft);
    }

    public void frame() {
        System.out.println("frame " + ticks);
        for (HudElement element : HudElementRegistry.ELEMENTS.values()) element.render(new GuiGraphics());
    }

    /**
     * Minecraft's own main parses launch options; here args[0] is only the world file, and lines
     * of standard input drive the game instead of a window.
     */
    public static void main(String[] args) throws Exception {
        Main game = new Main(Path.of(args[0]));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            game.command(line);
            game.frame();
        }
    }
}
