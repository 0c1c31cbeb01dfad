/*
 * Checks the CyleVan client mod by running it inside the scripted game in Main. Each game test
 * writes a world file into a temporary game folder and starts a fresh Main, which runs the mod's
 * entrypoint. It then feeds the game key and wait commands and checks the printed HUD frames and
 * the saved properties file. The working directory and standard output are swapped around every
 * test, so config files land under the temporary folder and every draw call lands in a buffer. The
 * last two tests skip the game and call CyleVan.evaluate directly.
 */
package dev.cylevan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.client.main.Main;
import net.minecraft.resources.Identifier;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CyleVanTest {
    /**
     * The player stands at 0,64,0, so the nearest chest is 3,64,4 at distance 5 (a 3-4-5 triangle)
     * and the other chest is about 6.4 away; the '#' note on the hopper line checks that comments
     * are stripped.
     */
    private static final String WORLD = "player 0 64 0\nChestBlockEntity 3 64 4\nChestBlockEntity 5 64 4\n"
            + "BarrelBlockEntity 4 65 2\nFurnaceBlockEntity 6 64 -2\nHopperBlockEntity 5 63 4 # pres du coffre\n"
            + "SignBlockEntity 2 64 2\n";
    /**
     * Saved once so that restore can put the real working directory back after each test changes
     * it.
     */
    private static final String GAME_DIR = System.getProperty("user.dir");
    private static final PrintStream OUT = System.out, ERR = System.err;

    @TempDir Path dir;
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();

    @BeforeEach
    void gameFolder() {
        // FabricLoader builds its config folder from user.dir, so this keeps cylevan.properties
        // inside the temporary folder.
        System.setProperty("user.dir", dir.toString());
        // Both streams go to one buffer because draws, the ready line and load errors are all
        // printed; autoflush keeps the buffer current.
        PrintStream to = new PrintStream(printed, true);
        System.setOut(to);
        System.setErr(to);
    }

    @AfterEach
    void restore() {
        System.setProperty("user.dir", GAME_DIR);
        System.setOut(OUT);
        System.setErr(ERR);
    }

    /** A new start of the stand-in game, as from its command line. */
    private Main start(String world) throws Exception {
        // Each Main reruns every client entrypoint, and each run registers again; clearing these
        // static lists first keeps one tick listener and one HUD element, otherwise every tick
        // would scan more than once.
        ClientTickEvents.END_CLIENT_TICK.listeners.clear();
        HudElementRegistry.ELEMENTS.clear();
        Path file = dir.resolve("world.txt");
        Files.writeString(file, world);
        return new Main(file);
    }

    /** Runs the commands, a frame after each, and returns the last frame. */
    private String play(Main game, String... commands) {
        // A key command spends two ticks (press, then release), so "h" plus four keys advance the
        // clock by 10; the buffer is reset per command, so only the last command's output and
        // frame are returned.
        for (String command : commands) {
            printed.reset();
            game.command(command);
            game.frame();
        }
        return printed.toString();
    }

    private Properties settings() throws Exception {
        Properties p = new Properties();
        try (InputStream in = Files.newInputStream(dir.resolve("config/cylevan.properties"))) { p.load(in); }
        return p;
    }

    @Test
    void startRegistersTickAndHudAndPrintsReady() throws Exception {
        start(WORLD);
        assertTrue(printed.toString().contains("[CyleVan] v0.4.0 pret. Appuyer sur H pour ouvrir les reglages."));
        assertEquals(1, ClientTickEvents.END_CLIENT_TICK.listeners.size());
        assertEquals(Set.of(Identifier.fromNamespaceAndPath("cylevan", "overlay")), HudElementRegistry.ELEMENTS.keySet());
    }

    @Test
    void scanRunsEvery40TicksAndEmptiesWithoutPlayer() throws Exception {
        Main game = start(WORLD);
        // The first scan happens on tick 40, so after 39 ticks the HUD still shows the empty
        // result.
        assertTrue(play(game, "wait 39").contains("base : 0 %"));
        assertTrue(play(game, "wait 1").contains("base : 84 %"));
        // Without a player the next scan gives the empty result instead of keeping the old 84 %.
        game.minecraft.player = null;
        String frame = play(game, "wait 40");
        assertTrue(frame.contains("base : 0 %") && frame.contains("Coffre : aucun detecte dans le rayon"), frame);
    }

    @Test
    void hudDrawsFourLinesTopRightColouredByScore() throws Exception {
        // Lines are right-aligned with an 8-pixel margin and placed 11 pixels apart: the title has
        // 25 characters, which is 150 pixels at 6 each, so x = 400 - 150 - 8 = 242.
        assertEquals("""
                frame 40
                text 242 8 FFE0E0E0 BASE DETECTOR  [H : menu]
                text 206 19 FFE0E0E0 Coffre a 5 blocs | X:3 Y:64 Z:4
                text 188 30 FF55FF88 Chance que ce soit une base : 84 %
                text 164 41 FFE0E0E0 Rayon : 64 blocs (4 chunks)  |  Indice
                """, play(start(WORLD), "wait 40"));
        String frame = play(start("player 0 64 0\nBarrelBlockEntity 1 64 1\n"), "wait 40");
        assertTrue(frame.contains("Coffre : aucun detecte dans le rayon"), frame);
        assertTrue(frame.contains("FFFF9090 Chance que ce soit une base : 14 %"), frame);
    }

    @Test
    void menuChangesRadiusAndCategoriesAndRescans() throws Exception {
        Main game = start(WORLD);
        // Here the clock reaches 48 ticks: two lefts take the radius from 64 to 32, down selects
        // chests, and the enter that follows switches them off and triggers a rescan.
        play(game, "wait 40", "h", "left", "left", "down");
        String frame = play(game, "enter");
        assertTrue(frame.contains("fill 43 25 354 203 DC111A23"), frame);
        assertTrue(frame.contains("  Rayon de recherche : 32 blocs (2 chunks)"), frame);
        assertTrue(frame.contains("> Coffres : DESACTIVE"), frame);
        assertTrue(frame.contains("FFFFCD57 Chance que ce soit une base : 57 %"), frame);
        frame = play(game, "h");
        assertFalse(frame.contains("fill"), frame);
        assertTrue(frame.contains("Coffres : detection desactivee"), frame);
    }

    @Test
    void settingsAreWrittenOnChangeAndCloseAndReadBack() throws Exception {
        Main game = start(WORLD);
        play(game, "h", "left", "left", "down", "enter");
        assertEquals("32", settings().getProperty("radius"));
        assertEquals("false", settings().getProperty("enabled.0"));
        // The file is deleted so that its return proves that closing the menu writes it again,
        // with every category key present.
        Files.delete(dir.resolve("config/cylevan.properties"));
        play(game, "h");
        assertEquals("true", settings().getProperty("enabled.7"));
        String frame = play(start(WORLD), "wait 40");
        assertTrue(frame.contains("Rayon : 32 blocs") && frame.contains("Coffres : detection desactivee"), frame);
    }

    @Test
    void loadedRadiusIsClampedAndRoundedAndABadFileKeepsDefaults() throws Exception {
        Files.createDirectories(dir.resolve("config"));
        // The loaded radius is kept within 16..128 (200 gives 128, 5 gives 16) and 40 becomes 32;
        // Map.of gives no fixed order, but each case starts its own game.
        Map<String, String> cases = Map.of("radius=200", "128", "radius=40", "32", "radius=5", "16");
        for (Map.Entry<String, String> c : cases.entrySet()) {
            Files.writeString(dir.resolve("config/cylevan.properties"), c.getKey());
            String frame = play(start(WORLD), "wait 40");
            assertTrue(frame.contains("Rayon : " + c.getValue() + " blocs"), c.getKey() + "\n" + frame);
        }
        // A radius that does not parse drops the whole file, so enabled.0=false is ignored too and
        // the chest line still shows.
        Files.writeString(dir.resolve("config/cylevan.properties"), "radius=abc\nenabled.0=false");
        Main game = start(WORLD);
        assertTrue(printed.toString().contains("[CyleVan] Reglages non charges : "));
        String frame = play(game, "wait 40");
        assertTrue(frame.contains("Rayon : 64 blocs") && frame.contains("Coffre a 5 blocs"), frame);
    }

    @Test
    void menuKeysWrapAndClampTheRadius() throws Exception {
        Main game = start(WORLD);
        // From the radius entry, up wraps to the last entry, space switches it off, down wraps
        // back to the radius, and three rights push the radius to its 128 ceiling.
        String frame = play(game, "h", "up", "space", "down", "right", "right", "right", "enter");
        assertTrue(frame.contains("> Rayon de recherche : 128 blocs") && frame.contains("Generateurs (malus) : DESACTIVE"), frame);
        String[] lefts = new String[8];
        Arrays.fill(lefts, "left");
        // Eight lefts are more than needed, so the radius must stop at the floor of 16.
        assertTrue(play(game, lefts).contains("> Rayon de recherche : 16 blocs"));
    }

    @Test
    void keysAreIgnoredWhileAScreenIsOpen() throws Exception {
        Main game = start(WORLD);
        // Any non-null screen counts as open; the "h" pressed during that time must be dropped, so
        // no panel fill appears afterwards.
        game.minecraft.screen = new Object();
        play(game, "h");
        game.minecraft.screen = null;
        assertFalse(play(game, "wait 1").contains("fill"));
    }

    @Test
    void kindsAreClassifiedByClassName() throws Exception {
        // A shulker box must not be counted as a chest, so no chest line appears.
        String frame = play(start("player 0 64 0\nShulkerBoxBlockEntity 1 64 1\nSignBlockEntity 2 64 2\n"), "wait 40");
        assertTrue(frame.contains("Coffre : aucun detecte dans le rayon") && frame.contains("base : 25 %"), frame);
    }

    /**
     * One flag per evidence type, indexed by the type number.
     */
    private static final boolean[] ALL = { true, true, true, true, true, true, true, true };

    private static CyleVan.Evidence at(int type, int x, int z) { return new CyleVan.Evidence(x, 0, z, type); }

    private static CyleVan.Result evaluate(boolean[] enabled, CyleVan.Evidence... all) {
        return CyleVan.evaluate(List.of(all), 0, 0, 0, 64, enabled);
    }

    @Test
    void evaluateFiltersFindsTheClosestChestAndScores() {
        // types: 0 coffre, 1 tonneau, 2 four, 6 shulker, 7 generateur
        assertEquals(CyleVan.Result.empty(), evaluate(ALL));
        // At 64,1 the chest lies sqrt(4097), about 64.01 blocks from the origin, just outside the
        // 64-block radius, so the result is empty.
        assertEquals(CyleVan.Result.empty(), evaluate(ALL, at(0, 64, 1)));
        // Of two chests at distances 10 and 5, the closer one, at(0, 3, 4), is reported with
        // distance 5.
        assertEquals(new CyleVan.Result(35, 2, 2, at(0, 3, 4), 5), evaluate(ALL, at(0, 6, 8), at(0, 3, 4)));
        // With chests disabled, no chest is kept, so the closest chest is null with distance -1,
        // while the barrel still scores.
        assertEquals(new CyleVan.Result(14, 1, 0, null, -1),
                evaluate(new boolean[] { false, true, true, true, true, true, true, true }, at(0, 3, 4), at(1, 4, 4)));
    }

    @Test
    void evaluateBonusesCapAndSpawnerMalus() {
        assertEquals(55, evaluate(ALL, at(0, 1, 1), at(1, 2, 2), at(2, 3, 3)).score());
        assertEquals(76, evaluate(ALL, at(0, 1, 1), at(0, 2, 2), at(0, 3, 3), at(0, 4, 4), at(0, 5, 5)).score());
        CyleVan.Evidence[] shulkers = new CyleVan.Evidence[10];
        for (int i = 0; i < shulkers.length; i++) shulkers[i] = at(6, i, 0);
        // Ten shulkers check that piling up evidence keeps the score below 100.
        assertEquals(98, evaluate(ALL, shulkers).score());
        assertEquals(27, evaluate(ALL, at(0, 1, 1), at(1, 2, 2), at(2, 3, 3), at(7, 20, 3)).score());
        // A generator lowers the score more the closer it is: at about 26 blocks the score is 17,
        // and at about 2.8 blocks (next line) it is 1.
        assertEquals(17, evaluate(ALL, at(0, 1, 1), at(7, 26, 1)).score());
        assertEquals(1, evaluate(ALL, at(0, 1, 1), at(7, 2, 2)).score());
    }
}
