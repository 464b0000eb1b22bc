// Stand-in for Minecraft's ServerPlayer: an online player, who sees each message sent to them as a
// line "[name] text" on standard output. Minecraft is not served here.
package net.minecraft.server.level;

import net.minecraft.network.chat.Component;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class ServerPlayer {
    private final String name;
    private final UUID uuid;

    public ServerPlayer(String name) {
        this.name = name;
        // As on a server in offline mode, the UUID follows from the name, so it is the same at
        // every login.
        this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public UUID getUUID() {
        return uuid;
    }

    public void sendSystemMessage(Component message) {
        System.out.println("[" + name + "] " + message.getString());
    }
}
