// Stand-in for Minecraft's ResourceKey, so the mod runs without the game.
package net.minecraft.resources;

public final class ResourceKey<T> {
    private final Identifier registry;
    private final Identifier location;

    private ResourceKey(Identifier registry, Identifier location) {
        this.registry = registry;
        this.location = location;
    }

    /**
     * Each call makes a new key, and equality is by identity, while the game interns keys so that
     * equal keys are the same object.
     */
    public static <T> ResourceKey<T> create(Identifier registry, Identifier location) {
        return new ResourceKey<>(registry, location);
    }

    public Identifier identifier() {
        return location;
    }

    @Override
    public String toString() {
        return "ResourceKey[" + registry + " / " + location + "]";
    }
}
