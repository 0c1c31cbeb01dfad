package net.fabricmc.loader.api;

import java.nio.file.Path;

/** Stand-in for the Fabric loader: the config folder of the game folder (the working directory). */
public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    public static FabricLoader getInstance() { return INSTANCE; }

    /**
     * The real loader uses the launched game directory, not user.dir.
     */
    public Path getConfigDir() { return Path.of(System.getProperty("user.dir"), "config"); }
}
