// Stand-in for Minecraft's PlayerList: the players online, by name. Minecraft is not served here.
package net.minecraft.server.players;

import net.minecraft.server.level.ServerPlayer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PlayerList {
    public final Map<String, ServerPlayer> byName = new LinkedHashMap<>();

    public List<ServerPlayer> getPlayers() {
        // A copy; Minecraft returns its live list.
        return new ArrayList<>(byName.values());
    }
}
