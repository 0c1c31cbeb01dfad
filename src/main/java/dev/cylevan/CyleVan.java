/*
 * Scans the block entities loaded around the player every 40 client ticks, sorts each into one of
 * eight kinds by its class names, and turns those within the chosen radius into a 0–98 base
 * likelihood plus the nearest chest position. All game and loader access goes through reflection,
 * with LEGACY choosing which member names to try. Callbacks are dynamic proxies registered on the
 * tick event and the HUD registry. onTick stores the client object that onHud later reads, and
 * publishes each new Result through a volatile field, while a keyboard menu edits settings that
 * load and save keep in a properties file.
 */
package dev.cylevan;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import net.fabricmc.api.ClientModInitializer;

/**
 * Estime la localisation des bases en combinant plusieurs indices près du joueur.
 */
public final class CyleVan implements ClientModInitializer {
    /**
     * True when the class named class_310 resolves and net.minecraft.client.Minecraft does not;
     * every reflective lookup then tries the numbered names in place of the readable ones.
     */
    private static final boolean LEGACY = classExists("net.minecraft.class_310") && !classExists("net.minecraft.client.Minecraft");

    /**
     * One detected block entity: its block position and a kind index into LABELS, WEIGHTS and
     * enabled.
     */
    record Evidence(int x, int y, int z, int type) {
        /**
         * Squared distance computed in double, so large coordinate differences cannot overflow int
         * when squared; comparing squares avoids a square root per entity.
         */
        double dist2(int px, int py, int pz) {
            return (double) (x - px) * (x - px) + (double) (y - py) * (y - py)
                    + (double) (z - pz) * (z - pz);
        }
    }

    /**
     * Outcome of one evaluation: score is the 0–98 likelihood, total counts the evidence kept
     * inside the radius after toggles, and chestDistance is -1 when no chest was found.
     */
    record Result(int score, int total, int chestCount, Evidence closestChest,
                  int chestDistance) {
        static Result empty() {
            return new Result(0, 0, 0, null, -1);
        }
    }

    /**
     * Display names in kind-index order; the constants below, WEIGHTS and the enabled array all
     * rely on this same order, so inserting a kind means shifting all of them.
     */
    private static final String[] LABELS = {
            "Coffres", "Tonneaux", "Fours", "Entonnoirs", "Alambics", "Machines / autres", "Shulkers", "Generateurs (malus)"
    };
    private static final int CHEST = 0;
    private static final int BARREL = 1;
    private static final int FURNACE = 2;
    private static final int HOPPER = 3;
    private static final int BREW = 4;
    private static final int MACHINE = 5;
    private static final int SHULKER = 6;
    private static final int SPAWNER = 7;
    /**
     * Key codes polled each tick: index 0 toggles the menu, 1 and 2 move the selection back and
     * forward, 3 and 4 step a value down and up, and 5 and 6 both apply change(0).
     */
    private static final int[] KEYS = { 72, 265, 264, 263, 262, 257, 32 };
    /**
     * Points added per item of that kind near a candidate center; the SPAWNER kind scores 0 but
     * still counts toward the near and distinct totals.
     */
    private static final int[] WEIGHTS = { 14, 12, 12, 16, 12, 13, 20, 0 };

    /**
     * Indexed by kind; disabled kinds are dropped before scoring and are also left out of the
     * nearest-chest search.
     */
    private final boolean[] enabled = { true, true, true, true, true, true, true, true };
    /**
     * Key state from the previous poll, so a held key fires only once, on its down transition.
     */
    private final boolean[] held = new boolean[KEYS.length];
    private int radius = 64;
    private boolean open = false;
    private int selected = 0;
    private int ticks = 0;
    private int failures = 0;
    private int hudFailures = 0;
    private Object client;
    /**
     * Written on the tick path and read by the HUD callback; volatile makes each replaced Result
     * visible as a whole.
     */
    private volatile Result result = Result.empty();
    private Method glfwGetKey;
    /**
     * Zero means the window handle has not been resolved yet; once set it is reused for every
     * poll.
     */
    private long glfwWindow = 0L;
    private Path configPath;

    @Override
    public void onInitializeClient() {
        // Settings load first so the radius and toggles are in place before any tick runs; tick
        // and HUD registration fail independently, so one missing API still leaves the other
        // working.
        load();
        try { registerTick(); } catch (Throwable e) {
            System.err.println("[CyleVan] Impossible d'activer ticks: " + e);
        }
        try { registerHud(); } catch (Throwable e) {
            System.err.println("[CyleVan] Impossible d'activer HUD: " + e);
        }
        System.out.println("[CyleVan] v0.4.0 pret. Appuyer sur H pour ouvrir les reglages.");
    }

    private void registerTick() throws Exception {
        Object event = Class.forName("net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents")
                .getField("END_CLIENT_TICK").get(null);
        Class<?> iface = Class.forName("net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents$EndTick");
        // Object methods get fixed answers from objectMethod; any other call is treated as the
        // tick listener and receives the client as its first argument.
        InvocationHandler handler = (proxy, method, args) -> {
            if (method.getDeclaringClass() == Object.class) return objectMethod(proxy, method, args);
            if (args != null && args.length > 0) onTick(args[0]);
            return null;
        };
        Object cb = Proxy.newProxyInstance(iface.getClassLoader(), new Class<?>[] { iface }, handler);
        // Registers through the generic Event.register(Object), which accepts the proxy without
        // naming the listener type at compile time.
        Class.forName("net.fabricmc.fabric.api.event.Event").getMethod("register", Object.class).invoke(event, cb);
    }

    private void registerHud() throws Exception {
        // Picks the first public two-argument addLast; its parameter types supply the identifier
        // class and the callback interface, so neither has to be named here.
        Method add = Arrays.stream(Class.forName("net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry")
                .getMethods())
                .filter(m -> m.getName().equals("addLast") && m.getParameterCount() == 2)
                .findFirst().orElseThrow();
        Class<?> idType = add.getParameterTypes()[0];
        Class<?> cbType = add.getParameterTypes()[1];
        Object id = identifier(idType, "cylevan", "overlay");
        InvocationHandler h = (proxy, m, a) -> {
            if (m.getDeclaringClass() == Object.class) return objectMethod(proxy, m, a);
            if (a != null && a.length > 0) onHud(a[0]);
            return null;
        };
        Object cb = Proxy.newProxyInstance(cbType.getClassLoader(), new Class<?>[] { cbType }, h);
        add.invoke(null, id, cb);
    }

    private static Object identifier(Class<?> type, String ns, String path) throws Exception {
        // Tries the known factory names in order; a non-static method with that signature is
        // skipped and the next name is tried.
        for (String name : new String[] { "fromNamespaceAndPath", "of", "method_60655" }) {
            try {
                Method m = type.getMethod(name, String.class, String.class);
                if (Modifier.isStatic(m.getModifiers())) return m.invoke(null, ns, path);
            } catch (NoSuchMethodException ignored) {}
        }
        // Fallback: any static method taking two Strings and returning the identifier type.
        for (Method m : type.getMethods()) {
            if (Modifier.isStatic(m.getModifiers()) && m.getReturnType() == type
                    && Arrays.equals(m.getParameterTypes(), new Class<?>[] { String.class, String.class })) {
                return m.invoke(null, ns, path);
            }
        }
        throw new NoSuchMethodException("Identifier factory");
    }

    private void onTick(Object mc) {
        // Keeps the latest client so onHud, which receives only the draw context, can reach the
        // font.
        client = mc;
        try { handleInput(mc); } catch (Throwable e) {
            // Input errors share the failures counter with search errors, so this message appears
            // when the shared count reaches 1, 401, 801 and so on.
            if (++failures % 400 == 1) System.err.println("[CyleVan] Saisie H indisponible : " + e);
        }
        // Searches run once per 40 ticks; change() sets ticks to 39 so the very next tick
        // searches.
        if (++ticks % 40 != 0) return;
        try {
            Object world = field(mc, LEGACY ? "field_1687" : "level", "world");
            Object player = field(mc, LEGACY ? "field_1724" : "player");
            if (world == null || player == null) { result = Result.empty(); return; }
            Object pos = call(player, LEGACY ? "method_24515" : "blockPosition", "getBlockPos");
            if (pos == null) { result = Result.empty(); return; }
            int px = coord(pos, 0), py = coord(pos, 1), pz = coord(pos, 2);
            // Shifting by 4 turns block coordinates into chunk coordinates and floors negatives,
            // e.g. x = -1 gives chunk -1, not 0.
            result = evaluate(collect(world, px >> 4, pz >> 4), px, py, pz, radius, enabled);
        } catch (Throwable e) {
            if (++failures % 40 == 1) System.err.println("[CyleVan] Erreur de recherche : " + e);
        }
    }

    private void handleInput(Object mc) throws Exception {
        // No polling while any screen is open, and held is cleared so no earlier key state carries
        // over.
        if (field(mc, LEGACY ? "field_1755" : "screen") != null) { Arrays.fill(held, false); return; }
        if (glfwGetKey == null)
            glfwGetKey = Class.forName("org.lwjgl.glfw.GLFW").getMethod("glfwGetKey", long.class, int.class);
        if (glfwWindow == 0L) {
            Object window = call(call(mc, LEGACY ? "method_22683" : "getWindow"), LEGACY ? "method_4490" : "getWindow", "getHandle", "handle");
            // If the handle cannot be read, polling stops for this tick and the lookup is retried
            // on the next one.
            if (!(window instanceof Number handle)) return;
            glfwWindow = handle.longValue();
        }
        boolean[] pressed = new boolean[KEYS.length];
        for (int i = 0; i < KEYS.length; i++) {
            int state = ((Number) glfwGetKey.invoke(null, glfwWindow, KEYS[i])).intValue();
            // States 1 and 2 both count as down; any other value counts as up.
            boolean down = state == 1 || state == 2;
            // True only on the tick the key goes from up to down.
            pressed[i] = down && !held[i];
            held[i] = down;
        }
        // The menu toggle returns at once, so other keys pressed on the same tick are ignored;
        // closing the menu saves the settings.
        if (pressed[0]) {
            open = !open;
            if (!open) save();
            return;
        }
        if (!open) return;
        // There are nine slots: 0 is the radius, 1–8 are the kinds. Adding LABELS.length modulo 9
        // steps back with wraparound, e.g. slot 0 becomes 8.
        if (pressed[1]) selected = (selected + LABELS.length) % (LABELS.length + 1);
        if (pressed[2]) selected = (selected + 1) % (LABELS.length + 1);
        if (pressed[3]) change(-1);
        if (pressed[4]) change(1);
        if (pressed[5] || pressed[6]) change(0);
    }

    private void change(int dir) {
        // dir 0 raises the radius by 16 exactly like dir 1, and the result stays within 16–128, so
        // 128 stays 128. Other slots ignore dir and flip that kind's toggle.
        if (selected == 0) radius = Math.max(16, Math.min(128, radius + (dir == 0 ? 16 : 16 * dir)));
        else enabled[selected - 1] = !enabled[selected - 1];
        save();
        ticks = 39;
    }

    private List<Evidence> collect(Object world, int cx, int cz) {
        List<Object> entities = new ArrayList<>();
        // Gathers both the world-wide list and the lists of loaded chunks in range; the two
        // sources can overlap, which the position set below absorbs.
        addEntities(entities, call(world, LEGACY ? "method_72019" : "getBlockEntities"));
        Object manager = call(world, LEGACY ? "method_2935" : "getChunkSource", "getChunkManager");
        if (manager != null) {
            // Chunk half-width covering the radius plus one chunk; radius 64 gives 79/16 + 1 = 5,
            // an 11×11 square of chunks around the player's chunk.
            int range = (radius + 15) / 16 + 1;
            for (int x = cx - range; x <= cx + range; x++) {
                for (int z = cz - range; z <= cz + range; z++) {
                    // Chunks not returned as loaded come back null and are skipped.
                    Object chunk = callInts(manager, LEGACY ? "method_21730" : "getChunkNow", x, z);
                    if (chunk != null) addEntities(entities, call(chunk, LEGACY ? "method_12214" : "getBlockEntities"));
                }
            }
        }
        List<Evidence> out = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (Object entity : entities) {
            if (entity == null) continue;
            Object pos = call(entity, LEGACY ? "method_11016" : "getBlockPos", "getPos");
            if (pos == null) continue;
            int x, y, z;
            try {
                x = coord(pos, 0);
                y = coord(pos, 1);
                z = coord(pos, 2);
            } catch (Exception ignored) { continue; }
            // Keeps only the first entity per block position, so duplicates from the two sources
            // count once.
            if (!seen.add(x + ":" + y + ":" + z)) continue;
            int type = classify(entity.getClass());
            // Unrecognised classes return -1 and are left out.
            if (type >= 0) out.add(new Evidence(x, y, z, type));
        }
        return out;
    }

    /**
     * Keeps enabled kinds within the radius in 3-D and tracks the nearest chest, then scores each
     * non-SPAWNER item as a center over neighbours within 18 blocks horizontally and 14
     * vertically, keeping the highest value.
     */
    static Result evaluate(List<Evidence> all, int px, int py, int pz, int radius, boolean[] enabled) {
        List<Evidence> list = new ArrayList<>();
        Evidence closest = null;
        double bestDistance = Double.POSITIVE_INFINITY;
        int chests = 0;
        int spawners = 0;
        for (Evidence e : all) {
            double d = e.dist2(px, py, pz);
            // Disabled kinds are skipped here, so they neither score nor become the nearest chest.
            if (d > (double) radius * radius || !enabled[e.type()]) continue;
            list.add(e);
            if (e.type() == SPAWNER) spawners++;
            if (e.type() == CHEST) {
                chests++;
                if (d < bestDistance) {
                    bestDistance = d;
                    closest = e;
                }
            }
        }
        // Empty input, or nothing left inside the radius, yields the empty result.
        if (list.isEmpty()) return Result.empty();
        int best = 0;
        for (Evidence center : list) {
            // SPAWNER items are never centers but still count as neighbours below.
            if (center.type() == SPAWNER) continue;
            int score = 0;
            int distinct = 0;
            boolean[] seenType = new boolean[LABELS.length];
            int near = 0;
            // The loop includes the center itself, so a lone item scores its own weight.
            for (Evidence other : list) {
                int dx = other.x() - center.x();
                int dz = other.z() - center.z();
                int dy = Math.abs(other.y() - center.y());
                if (dx * dx + dz * dz <= 18 * 18 && dy <= 14) {
                    score += WEIGHTS[other.type()];
                    near++;
                    if (!seenType[other.type()]) {
                        seenType[other.type()] = true;
                        distinct++;
                    }
                }
            }
            // Example: three chests and one hopper near the center (itself included) give 14*3+16
            // = 58; 1 - exp(-54/55) ≈ 0.625 rounds to 63. Scores of 4 or less give 0, and the cap
            // holds every value at 98 or below.
            int value = Math.min(98, (int) Math.round(100 * (1 - Math.exp(-Math.max(0, score - 4) / 55d))));
            // Bonuses for three or more distinct kinds and for five or more nearby items, each
            // still capped at 98.
            if (distinct >= 3) value = Math.min(98, value + 9);
            if (near >= 5) value = Math.min(98, value + 6);
            // Each SPAWNER within 24 blocks horizontally and 16 vertically subtracts 28, floored
            // at 0, e.g. 63 with one such item becomes 35.
            for (Evidence other : list) {
                if (other.type() == SPAWNER) {
                    int dx = other.x() - center.x();
                    int dz = other.z() - center.z();
                    if (dx * dx + dz * dz <= 24 * 24 && Math.abs(other.y() - center.y()) <= 16) {
                        value = Math.max(0, value - 28);
                    }
                }
            }
            best = Math.max(best, value);
        }
        // When every center scored 0 but some SPAWNER was in range, the reported score is 1
        // instead of 0.
        if (best == 0 && spawners > 0) best = 1;
        // Rounded straight-line distance to the nearest chest, or -1 when there is none.
        int distance = closest == null ? -1 : (int) Math.round(Math.sqrt(bestDistance));
        return new Result(best, list.size(), chests, closest, distance);
    }

    /**
     * Draws four right-aligned status lines each frame and, while the menu is open, a settings
     * panel; any error is caught and logged on the first and every 300th failure.
     */
    private void onHud(Object g) {
        try {
            Object mc = client;
            if (mc == null) return;
            Object tr = field(mc, LEGACY ? "field_1772" : "font", "textRenderer");
            if (tr == null) return;
            int w = number(call(g, LEGACY ? "method_51421" : "guiWidth", "getScaledWindowWidth"), 320);
            int h = number(call(g, LEGACY ? "method_51422" : "guiHeight", "getScaledWindowHeight"), 240);
            // Reads the volatile result once so all lines describe the same evaluation.
            Result r = result;
            String chestLine;
            if (!enabled[CHEST]) chestLine = "Coffres : detection desactivee";
            else if (r.closestChest() == null) chestLine = "Coffre : aucun detecte dans le rayon";
            else {
                Evidence c = r.closestChest();
                chestLine = "Coffre a " + r.chestDistance() + " blocs | X:" + c.x() + " Y:" + c.y() + " Z:" + c.z();
            }
            String[] lines = {
                    "BASE DETECTOR  [H : menu]",
                    chestLine,
                    "Chance que ce soit une base : " + r.score() + " %",
                    "Rayon : " + radius + " blocs (" + (radius / 16) + " chunks)  |  Indice"
            };
            for (int i = 0; i < lines.length; i++) {
                // Measures the line with the font, falling back to six pixels per character when
                // the width call fails.
                int ww = number(callOne(tr, LEGACY ? "method_1727" : "width", String.class, lines[i]), lines[i].length() * 6);
                // Right-aligns with an 8-pixel margin but never left of x = 5; only the score line
                // takes a score-dependent color.
                draw(g, tr, lines[i], Math.max(5, w - ww - 8), 8 + i * 11, i == 2 ? shade(r.score()) : 0xFFE0E0E0);
            }
            if (open) {
                int pw = 300;
                int ph = 173;
                // Centers the 300×173 panel but keeps it at least 8 pixels from the left and 25
                // from the top.
                int px = Math.max(8, (w - pw) / 2);
                int py = Math.max(25, (h - ph) / 2);
                panel(g, px - 7, py - 8, px + pw + 4, py + ph - 3, 0xDC111A23);
                draw(g, tr, "BASE DETECTOR - REGLAGES", px, py, 0xFF55D9AA);
                int y = py + 18;
                draw(g, tr, line(0, "Rayon de recherche : " + radius + " blocs (" + (radius / 16) + " chunks)"), px, y,
                        selected == 0 ? 0xFFFFFF77 : 0xFFE4E4E4);
                for (int i = 0; i < LABELS.length; i++) {
                    // Kind rows start 14 pixels below the radius row and step down by 13.
                    y = py + 32 + i * 13;
                    draw(g, tr, line(i + 1, LABELS[i] + " : " + (enabled[i] ? "ACTIVE" : "DESACTIVE")), px, y,
                            selected == i + 1 ? 0xFFFFFF77 : enabled[i] ? 0xFFB4FFD0 : 0xFFAAAAAA);
                }
                draw(g, tr, "Fleches : choisir / modifier    Entree : basculer", px, py + 141, 0xFFB7C5D0);
                draw(g, tr, "H : fermer et sauvegarder", px, py + 153, 0xFFB7C5D0);
            }
        } catch (Throwable e) {
            if (++hudFailures % 300 == 1) System.err.println("[CyleVan] Erreur HUD : " + e);
        }
    }

    /**
     * Marks the row whose slot equals selected; slot 0 is the radius and slot i+1 is LABELS[i].
     */
    private String line(int i, String s) { return (i == selected ? "> " : "  ") + s; }
    /**
     * Three color bands: 70 and above, 35 to 69, and below 35.
     */
    private static int shade(int v) { return v >= 70 ? 0xFF55FF88 : v >= 35 ? 0xFFFFCD57 : 0xFFFF9090; }

    /**
     * Uses the first public fill taking five ints; if none exists or the call fails, nothing is
     * drawn.
     */
    private static void panel(Object g, int x1, int y1, int x2, int y2, int color) {
        try {
            for (Method m : g.getClass().getMethods()) {
                if (m.getName().equals("fill")
                        && Arrays.equals(m.getParameterTypes(), new Class<?>[] { int.class, int.class, int.class, int.class, int.class })) {
                    m.invoke(g, x1, y1, x2, y2, color);
                    return;
                }
            }
        } catch (Exception ignored) {}
    }

    /**
     * LEGACY uses the five-argument numbered method; otherwise the six-argument text method with a
     * trailing boolean, passed as true. Throws when neither is found, which onHud catches.
     */
    private static void draw(Object g, Object tr, String s, int x, int y, int color) throws Exception {
        for (Method m : g.getClass().getMethods()) {
            Class<?>[] p = m.getParameterTypes();
            if (LEGACY && m.getName().equals("method_25303") && p.length == 5 && p[1] == String.class) {
                m.invoke(g, tr, s, x, y, color);
                return;
            }
            if (!LEGACY && m.getName().equals("text") && p.length == 6 && p[1] == String.class && p[5] == boolean.class) {
                m.invoke(g, tr, s, x, y, color, true);
                return;
            }
        }
        throw new NoSuchMethodException("Minecraft HUD text method");
    }

    /**
     * Gives the proxies identity-based equals and hashCode and a fixed toString; other Object
     * methods return null.
     */
    private static Object objectMethod(Object proxy, Method method, Object[] args) {
        return switch (method.getName()) {
            case "toString" -> "CyleVan callback";
            case "hashCode" -> System.identityHashCode(proxy);
            case "equals" -> proxy == (args == null ? null : args[0]);
            default -> null;
        };
    }

    /**
     * Takes a map's values or a collection's elements; null and any other type add nothing.
     */
    private static void addEntities(List<Object> out, Object value) {
        if (value instanceof Map<?, ?> map) out.addAll(map.values());
        else if (value instanceof Collection<?> collection) out.addAll(collection);
    }

    /**
     * Builds a space-separated lowercase list of simple names along the superclass chain, so a
     * subclass also matches through its parents' names.
     */
    private static int classify(Class<?> type) {
        StringBuilder names = new StringBuilder();
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass())
            names.append(c.getSimpleName().toLowerCase(Locale.ROOT)).append(' ');
        // In LEGACY mode exact numbered names are checked first, walking from the class upward;
        // the first match wins.
        if (LEGACY) {
            for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
                String s = c.getSimpleName().toLowerCase(Locale.ROOT);
                if (s.equals("class_2595") || s.equals("class_2608")) return CHEST;
                if (s.equals("class_3719")) return BARREL;
                if (s.equals("class_2636") || s.equals("class_8961")) return SPAWNER;
                if (s.equals("class_3866") || s.equals("class_2609") || s.equals("class_2620")) return FURNACE;
                if (s.equals("class_2614")) return HOPPER;
            }
        }
        // Substring checks run in a fixed order and the first hit wins, so a name containing both
        // spawner and chest is SPAWNER, and shulker is tested before chest.
        String n = names.toString();
        if (n.contains("spawner") || n.contains("vault")) return SPAWNER;
        if (n.contains("shulker")) return SHULKER;
        if (n.contains("chest")) return CHEST;
        if (n.contains("barrel")) return BARREL;
        if (n.contains("furnace") || n.contains("smoker")) return FURNACE;
        if (n.contains("hopper")) return HOPPER;
        if (n.contains("brewing")) return BREW;
        if (n.contains("dispenser") || n.contains("dropper") || n.contains("crafter") || n.contains("beacon") || n.contains("enchanting")) return MACHINE;
        return -1;
    }

    private static int coord(Object pos, int axis) throws Exception {
        // Axis 0, 1 and 2 select x, y and z.
        String[] names = LEGACY ? new String[] { "method_10263", "method_10264", "method_10260" } : new String[] { "getX", "getY", "getZ" };
        Object value = call(pos, names[axis]);
        if (value instanceof Number n) return n.intValue();
        // A missing or non-numeric result throws, so callers can skip that position.
        throw new NoSuchMethodException("Block coordinate " + axis);
    }

    /**
     * Returns the fallback when the reflective result is null or not a number.
     */
    private static int number(Object value, int fallback) { return value instanceof Number n ? n.intValue() : fallback; }

    /**
     * Calls a public two-int method; a lookup or invocation failure returns null.
     */
    private static Object callInts(Object target, String name, int a, int b) {
        if (target == null) return null;
        try { return target.getClass().getMethod(name, int.class, int.class).invoke(target, a, b); }
        catch (ReflectiveOperationException e) { return null; }
    }

    private static Object callOne(Object target, String name, Class<?> type, Object value) {
        if (target == null) return null;
        try { return target.getClass().getMethod(name, type).invoke(target, value); }
        catch (ReflectiveOperationException e) { return null; }
    }

    /**
     * Tries each public no-argument method name in order and returns from the first that resolves
     * and runs; one that runs but returns null still ends the search with null.
     */
    private static Object call(Object target, String... names) {
        if (target == null) return null;
        for (String name : names) {
            try { return target.getClass().getMethod(name).invoke(target); }
            catch (ReflectiveOperationException ignored) {}
        }
        return null;
    }

    /**
     * Same search over public fields, inherited ones included.
     */
    private static Object field(Object target, String... names) {
        if (target == null) return null;
        for (String name : names) {
            try { return target.getClass().getField(name).get(target); }
            catch (ReflectiveOperationException ignored) {}
        }
        return null;
    }

    /**
     * Loads without initializing, so no static initializer of the probed class runs.
     */
    private static boolean classExists(String name) {
        try { Class.forName(name, false, CyleVan.class.getClassLoader()); return true; }
        catch (ClassNotFoundException e) { return false; }
    }

    private void load() {
        try {
            Object loader = Class.forName("net.fabricmc.loader.api.FabricLoader").getMethod("getInstance").invoke(null);
            // The path is set before the existence check, so save() can still create the file when
            // none exists yet.
            configPath = ((Path) loader.getClass().getMethod("getConfigDir").invoke(loader)).resolve("cylevan.properties");
            if (!Files.isRegularFile(configPath)) return;
            Properties p = new Properties();
            try (InputStream in = Files.newInputStream(configPath)) { p.load(in); }
            // Clamps to 16–128, then rounds down to a multiple of 16, e.g. 70 becomes 64 and 200
            // becomes 128. A non-numeric value throws, leaving radius and toggles at their
            // defaults.
            radius = Math.max(16, Math.min(128, Integer.parseInt(p.getProperty("radius", "64"))));
            radius = Math.max(16, radius / 16 * 16);
            for (int i = 0; i < enabled.length; i++)
                enabled[i] = Boolean.parseBoolean(p.getProperty("enabled." + i, "true"));
        } catch (Exception e) {
            System.err.println("[CyleVan] Reglages non charges : " + e);
        }
    }

    private void save() {
        try {
            // Without a path set by load() nothing is written.
            if (configPath == null) return;
            Files.createDirectories(configPath.getParent());
            Properties p = new Properties();
            p.setProperty("radius", Integer.toString(radius));
            for (int i = 0; i < enabled.length; i++) p.setProperty("enabled." + i, Boolean.toString(enabled[i]));
            // Replaces the whole file with the current radius and all eight toggles.
            try (OutputStream out = Files.newOutputStream(configPath)) {
                p.store(out, "CyleVan v0.4.0 - menu H");
            }
        } catch (Exception e) {
            System.err.println("[CyleVan] Sauvegarde impossible : " + e);
        }
    }
}
