// Stand-in for Minecraft's LocalPlayer, so the mod runs without the game.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import java.util.UUID;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public class LocalPlayer {
    public ClientPacketListener connection;
    private final GameProfile gameProfile;
    private ClientLevel level = new ClientLevel(Level.OVERWORLD);
    private double x;
    private double y;
    private double z;

    public LocalPlayer(UUID uuid, String name, ClientPacketListener connection) {
        this.gameProfile = new GameProfile(uuid, name);
        this.connection = connection;
    }

    public UUID getUUID() {
        return gameProfile.id();
    }

    public GameProfile getGameProfile() {
        return gameProfile;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    /**
     * Only the three coordinates are stored here, while the game's setPos also moves the player's
     * bounding box to the new position.
     */
    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public ClientLevel level() {
        return level;
    }

    // Stand-in only: the game gives the player a new level when it changes dimension.
    public void setDimension(ResourceKey<Level> dimension) {
        this.level = new ClientLevel(dimension);
    }
}
