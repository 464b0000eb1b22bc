// Stand-in for Minecraft's CommandSourceStack: who runs a command, a player or the server console
// (no player), with what permission level, and where its replies go. Minecraft is not served here.
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

import java.util.function.Supplier;

public class CommandSourceStack {
    private final ServerPlayer player;
    private final int permissionLevel;

    public CommandSourceStack(ServerPlayer player, int permissionLevel) {
        this.player = player;
        this.permissionLevel = permissionLevel;
    }

    public boolean hasPermission(int level) {
        return permissionLevel >= level;
    }

    public ServerPlayer getPlayer() {
        return player;
    }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (player == null)
            throw new CommandSyntaxException("A player is required to run this command here");
        return player;
    }

    public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins) {
        // broadcastToAdmins is ignored; in Minecraft, true also tells other operators.
        send(message.get());
    }

    public void sendFailure(Component message) {
        send(message);
    }

    /** A player gets the message in chat; the console prints it. */
    private void send(Component message) {
        if (player != null)
            player.sendSystemMessage(message);
        else
            System.out.println(message.getString());
    }
}
