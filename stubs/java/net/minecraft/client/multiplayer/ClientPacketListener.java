// Stand-in for Minecraft's ClientPacketListener (the connection to the server), so the mod runs without the game.
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;
import java.util.function.BiConsumer;

public class ClientPacketListener {
    // Set by the stand-in server: receives (player name, command without the slash).
    public static volatile BiConsumer<String, String> serverReceiver;

    private final GameProfile localGameProfile;

    public ClientPacketListener(GameProfile localGameProfile) {
        this.localGameProfile = localGameProfile;
    }

    public void sendCommand(String command) {
        System.out.println("[server] /" + command);
        BiConsumer<String, String> receiver = serverReceiver;
        if (receiver != null) receiver.accept(localGameProfile.name(), command);
    }
}
