package net.fabricmc.api;

/** Stand-in for the Fabric loader's interface of a client entrypoint. */
public interface ClientModInitializer {
    void onInitializeClient();
}
