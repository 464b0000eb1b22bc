// Stand-in for the Minecraft dedicated server, and the start of this project. Minecraft and
// NeoForge's loader are not served here, so its main does their part for the mod: it constructs the
// mod, hands it the command dispatcher, runs 20 ticks a second and takes players' commands from
// standard input.
package net.minecraft.server;

import com.briviren.Briviren;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class MinecraftServer {
    private final PlayerList playerList = new PlayerList();
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
    /** The operators' names. An operator's commands, like the console's, run at level 4. */
    private final Set<String> ops = new HashSet<>();

    public MinecraftServer() {
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher));
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public void tick() {
        // Only Post is posted; NeoForge also posts Pre each tick.
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(this));
    }

    /**
     * Runs one line of input: "name /command" as that player, "/command" as the console,
     * "join name", "leave name" or "op name".
     */
    public void handle(String line) {
        String[] words = line.trim().split(" +", 2);
        ServerPlayer player = playerList.byName.get(words[0]);
        // join posts no login event, unlike NeoForge; leave posts the logout event.
        if (words[0].startsWith("/"))
            execute(new CommandSourceStack(null, 4), line.trim().substring(1));
        else if (words.length < 2)
            System.out.println("Type: name /command, /command, join name, leave name or op name");
        else if (words[0].equals("join"))
            playerList.byName.put(words[1], new ServerPlayer(words[1]));
        else if (words[0].equals("leave") && playerList.byName.containsKey(words[1]))
            NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(playerList.byName.remove(words[1])));
        else if (words[0].equals("op"))
            ops.add(words[1]);
        else if (player != null && words[1].startsWith("/"))
            execute(new CommandSourceStack(player, ops.contains(words[0]) ? 4 : 0), words[1].substring(1));
        else
            System.out.println("No such player online, or no /command: " + line);
    }

    private void execute(CommandSourceStack source, String command) {
        try {
            dispatcher.execute(command, source);
        } catch (CommandSyntaxException e) {
            source.sendFailure(Component.literal(e.getMessage()));
        }
    }

    public static void main(String[] args) throws InterruptedException {
        new Briviren();
        MinecraftServer server = new MinecraftServer();
        for (String name : args)
            server.handle("join " + name);

        // Input is read on its own thread and run on the tick thread, between ticks.
        BlockingQueue<Optional<String>> input = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null;)
                    input.add(Optional.of(line));
            } catch (IOException e) {
                e.printStackTrace();
            }
            input.add(Optional.empty());
        });
        reader.setDaemon(true);
        reader.start();

        long nextTick = System.nanoTime();
        while (true) {
            for (Optional<String> line; (line = input.poll()) != null;) {
                if (line.isEmpty()) {
                    // End of input: every player logs out and the server stops.
                    for (String name : List.copyOf(server.playerList.byName.keySet()))
                        server.handle("leave " + name);
                    return;
                }
                server.handle(line.get());
            }
            server.tick();
            nextTick += 50_000_000L;
            Thread.sleep(Math.max(0, (nextTick - System.nanoTime()) / 1_000_000));
        }
    }
}
