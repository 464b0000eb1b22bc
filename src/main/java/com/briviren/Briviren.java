/*
 * Broadcasts a randomly chosen message to every online player at a fixed interval, in Arabic or
 * English for each player, and adds a "/briviren" command tree to request one message, show help,
 * reload the list, pick a language or change the interval. Construction registers the instance on
 * the NeoForge event bus and loads config/briviren/briviren.json, which fills two parallel message
 * lists and the interval. The tick handler and the commands read and write the same static state:
 * both lists, the interval, the tick counter and the per-player language map. A language choice
 * lives only in memory and is dropped on logout.
 */
package com.briviren;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The id given here and MOD_ID hold the same string; the loader constructs this class, and that
 * construction does the event registration and the first load.
 */
@Mod("briviren")
public class Briviren {

    public static final String MOD_ID = "briviren";
    /**
     * Logger named after MOD_ID, used by the constructor and by the load routine to report how
     * many entries were read or why reading failed.
     */
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    /**
     * brivirenAR and brivirenEN are parallel lists. Entry i in one is the translation of entry i in
     * the other, and callers pick one index from brivirenAR's size to use in both. They are only
     * ever filled pairwise, inside the same loop iteration in loadBriviren.
     */
    private static final List<String> brivirenAR = new ArrayList<>();
    private static final List<String> brivirenEN = new ArrayList<>();
    /**
     * Maps a player's UUID to "AR" or "EN" and is written only by the ar and en subcommands. Every
     * reader falls back to "AR" for an absent player, and any value other than exactly "EN" is
     * treated as Arabic.
     */
    public static final Map<UUID, String> playerLang = new HashMap<>();

    /**
     * Broadcast period in seconds. Each load sets it from the JSON, with a floor of 10, and the
     * seconds subcommand sets it too; it stays 60 until the first load changes it.
     */
    private static int intervalSeconds = 60;
    /**
     * Ticks counted since the last broadcast or interval change, compared against 20 times
     * intervalSeconds, e.g. 1200 ticks for the default 60 seconds.
     */
    private static int tickCounter = 0;

    /**
     * One generator shared by the timed broadcast and the on-demand command.
     */
    private static final Random RANDOM = new Random();

    public Briviren() {
        NeoForge.EVENT_BUS.register(this);
        // Loading never throws out of here, because loadBriviren catches everything, so the mod
        // still constructs with a bad file; the lists then stay empty and timed broadcasts are
        // skipped.
        loadBriviren();
        LOGGER.info("Briviren NeoForge loaded.");
    }

    @SubscribeEvent
    public void onServerTick(ServerTickEvent.Post event) {
        // Counted on every tick, even with empty lists. The threshold product is a long, so with
        // intervalSeconds at 10 the broadcast fires once the counter reaches 200.
        tickCounter++;
        // The server runs at 20 ticks per second
        if (tickCounter >= 20L * intervalSeconds) {
            // The counter is reset before the empty check. With no briviren loaded, the timer still
            // restarts each period instead of retrying every tick.
            tickCounter = 0;

            // Both lists always share a size, so checking one covers both; returning here also
            // keeps nextInt from receiving a bound of zero.
            if (brivirenAR.isEmpty())
                return;

            // A single index is drawn per period and shared by all players, so everyone gets the
            // same entry, each in their own language.
            int index = RANDOM.nextInt(brivirenAR.size());

            event.getServer().getPlayerList().getPlayers().forEach(p -> {
                // Players who never chose a language get Arabic.
                String lang = playerLang.getOrDefault(p.getUUID(), "AR");
                String msg = lang.equals("EN")
                        ? brivirenEN.get(index)
                        : brivirenAR.get(index);

                // §e is Minecraft's legacy formatting code for yellow, placed before the message
                // text.
                p.sendSystemMessage(Component.literal(
                        "§e" + msg));
            });
        }
    }

    @SubscribeEvent
    public void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Removing the entry keeps the map limited to players who have logged in since their last
        // logout; a player who rejoins starts again in Arabic.
        playerLang.remove(event.getEntity().getUUID());
    }

    @SubscribeEvent
    public void onRegisterCommands(RegisterCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();

        // Literal subcommands (help, reload, ar, en) are tried as well as the integer "seconds"
        // argument. A bare "/briviren" runs the executes block directly below.
        dispatcher.register(
                Commands.literal("briviren")
                        .requires(src -> src.getPlayer() != null)

                        .executes(ctx -> {
                            // An empty list ends here with a failure message and result 0, because
                            // nextInt throws when its bound is zero.
                            if (brivirenAR.isEmpty()) {
                                ctx.getSource().sendFailure(Component.literal("§cNo briviren loaded!"));
                                return 0;
                            }

                            ServerPlayer player = ctx.getSource().getPlayerOrException();
                            // Drawn the same way as the timed broadcast, but sent only to the
                            // player who ran the command.
                            int index = RANDOM.nextInt(brivirenAR.size());
                            String lang = playerLang.getOrDefault(player.getUUID(), "AR");
                            String msg = lang.equals("EN") ? brivirenEN.get(index) : brivirenAR.get(index);

                            player.sendSystemMessage(Component.literal(
                                    "§e " + msg));
                            // Brigadier takes the returned int as the command result; these
                            // handlers return 1 for success and 0 for failure.
                            return 1;
                        })
                        .then(Commands.literal("help")
                                .executes(context -> {
                                    ServerPlayer player = context.getSource().getPlayerOrException();
                                    // The whole help text is chosen by the caller's language, and
                                    // only "EN" selects the English block.
                                    String lang = playerLang.getOrDefault(player.getUUID(), "AR");

                                    if (lang.equals("EN")) {
                                        player.sendSystemMessage(
                                                Component.literal("§e§l===-{ Briviren Mod Help }-===§r"));
                                        player.sendSystemMessage(Component.literal("§a/briviren §7→ Send a random briviren"));
                                        player.sendSystemMessage(Component
                                                .literal("§a/briviren help §7→ Show help & commands"));
                                        player.sendSystemMessage(
                                                Component.literal("§a/briviren reload §7→ Reload the briviren list"));
                                        player.sendSystemMessage(
                                                Component.literal("§a/briviren ar §7→ Switch to Arabic"));
                                        player.sendSystemMessage(
                                                Component.literal("§a/briviren en §7→ Switch to English"));
                                        player.sendSystemMessage(
                                                Component.literal("§a/briviren <seconds> §7→ Change the briviren interval"));
                                        // The count and interval are read live, so they show the
                                        // last load and any later interval change.
                                        player.sendSystemMessage(Component.literal(
                                                "§7Loaded briviren: §b" + brivirenAR.size()));
                                        player.sendSystemMessage(Component.literal(
                                                "§7Interval: §b" + intervalSeconds + " seconds"));
                                    } else {
                                        player.sendSystemMessage(
                                                Component.literal("§e§l===-{ Briviren Mod Help }-===§r"));
                                        player.sendSystemMessage(Component.literal("§a/briviren §7→ إرسال ذكر عشوائي"));
                                        player.sendSystemMessage(
                                                Component.literal("§a/briviren help §7→ عرض المساعدة والأوامر"));
                                        player.sendSystemMessage(
                                                Component.literal("§a/briviren reload §7→ إعادة تحميل الملف"));
                                        player.sendSystemMessage(
                                                Component.literal("§a/briviren ar §7→ تفعيل اللغة العربية"));
                                        player.sendSystemMessage(
                                                Component.literal("§a/briviren en §7→ تفعيل اللغة الإنجليزية"));
                                        player.sendSystemMessage(
                                                Component.literal("§a/briviren <الثواني> §7→ تغيير الفاصل الزمني للأذكار"));
                                        player.sendSystemMessage(
                                                Component.literal("§7عدد الأذكار المحملة: §b" + brivirenAR.size()));
                                        player.sendSystemMessage(Component.literal(
                                                "§7الفاصل الزمني: §b" + intervalSeconds + " ثانية"));
                                    }

                                    return 1;
                                }))

                        .then(Commands.literal("reload")
                                .requires(src -> src.hasPermission(2))
                                .executes(context -> {
                                    // Reload rereads the file from disk. On failure the caller
                                    // gets a failure message and result 0, and the state left in
                                    // place is whatever loadBriviren had reached when it stopped.
                                    if (!loadBriviren()) {
                                        context.getSource().sendFailure(Component.literal("§cFailed to load briviren.json"));
                                        return 0;
                                    }
                                    // The player is looked up only after a successful load, to
                                    // choose the language of the confirmation.
                                    ServerPlayer player = context.getSource().getPlayerOrException();
                                    String lang = playerLang.getOrDefault(player.getUUID(), "AR");

                                    if (lang.equals("EN")) {
                                        context.getSource().sendSuccess(
                                                () -> Component.literal("§a Briviren list reloaded successfully!"),
                                                false);
                                    } else {
                                        context.getSource().sendSuccess(
                                                () -> Component.literal("§a تم إعادة تحميل قائمة الأذكار بنجاح!"),
                                                false);
                                    }
                                    return 1;
                                }))
                        .then(Commands.literal("ar")
                                .executes(ctx -> {
                                    ServerPlayer player = ctx.getSource().getPlayerOrException();
                                    // The choice is held only in memory. It is never written to
                                    // the config file and lasts until logout or the next ar or en
                                    // command.
                                    playerLang.put(player.getUUID(), "AR");
                                    ctx.getSource().sendSuccess(
                                            () -> Component.literal("§a تم اختيار اللغة العربية"),
                                            false);
                                    return 1;
                                }))

                        .then(Commands.literal("en")
                                .executes(ctx -> {
                                    ServerPlayer player = ctx.getSource().getPlayerOrException();
                                    // Only this exact "EN" string makes the other readers pick the
                                    // English list and texts.
                                    playerLang.put(player.getUUID(), "EN");
                                    ctx.getSource().sendSuccess(
                                            () -> Component.literal("§a English language selected"),
                                            false);
                                    return 1;
                                }))

                        .then(Commands.argument("seconds", IntegerArgumentType.integer(10))
                                .requires(src -> src.hasPermission(2))
                                .executes(ctx -> {
                                    ServerPlayer player = ctx.getSource().getPlayerOrException();

                                    // The integer(10) argument type already rejects values below
                                    // 10, the same floor loadBriviren applies to the file value.
                                    int seconds = IntegerArgumentType.getInteger(ctx, "seconds");

                                    // The new interval is not saved, so the next reload restores
                                    // interval_seconds from the file.
                                    intervalSeconds = seconds;
                                    // Resetting makes the new interval count from now. Without it,
                                    // a counter at 900 after lowering the interval from 60 to 30
                                    // would already pass the 600-tick threshold and broadcast on
                                    // the next tick.
                                    tickCounter = 0;

                                    String lang = playerLang.getOrDefault(player.getUUID(), "AR");

                                    if (lang.equals("EN")) {
                                        ctx.getSource().sendSuccess(
                                                () -> Component.literal(
                                                        "§a Briviren interval changed to §b" + seconds + " seconds§a."),
                                                false);
                                    } else {
                                        ctx.getSource().sendSuccess(
                                                () -> Component.literal(
                                                        "§a تم تغيير الفاصل الزمني للأذكار إلى §b" + seconds
                                                                + " ثانية§a."),
                                                false);
                                    }

                                    return 1;
                                })));
    }

    /**
     * Reads config/briviren/briviren.json, writing the default file first if none exists. Any
     * exception is logged and swallowed, so a bad file never stops mod construction or the reload
     * command; the result tells whether the file was read.
     */
    private static boolean loadBriviren() {
        try {
            // The folder sits inside the game's config directory; createDirectories also succeeds
            // when the folder already exists.
            Path configDir = FMLPaths.CONFIGDIR.get().resolve("briviren");
            Files.createDirectories(configDir);
            Path configFile = configDir.resolve("briviren.json");

            // Only a missing file gets the default contents, so an existing file is never
            // overwritten, even one that fails to parse.
            if (!Files.exists(configFile))
                createDefault(configFile);

            String content = Files.readString(configFile, StandardCharsets.UTF_8);
            // getAsJsonObject throws if the top level is not a JSON object, and the catch turns
            // that into a false result.
            JsonObject json = JsonParser.parseString(content).getAsJsonObject();

            // A missing key falls back to 60 and values below 10 are raised to 10, so 5 becomes
            // 10; a value that is not a number throws into the catch. The tick counter is not
            // reset here.
            intervalSeconds = json.has("interval_seconds") ? json.get("interval_seconds").getAsInt() : 60;
            if (intervalSeconds < 10)
                intervalSeconds = 10;

            // Clearing comes after parsing and after reading the interval, so a file that cannot
            // be read or is not an object leaves the earlier entries in place. If an exception is
            // thrown inside the loop, only the entries added before it remain, and they are still
            // paired.
            brivirenAR.clear();
            brivirenEN.clear();

            // Gson returns null for an absent "briviren" key, so iterating it throws; the catch
            // reports a failed load, and both lists are left empty.
            JsonArray arr = json.getAsJsonArray("briviren");
            // Each element must be an object with string fields "ar" and "en". Both are read before
            // either is added, keeping both lists at the same index.
            for (JsonElement e : arr) {
                JsonObject obj = e.getAsJsonObject();
                // A missing "ar" or "en" field makes get return null, and calling getAsString on
                // it throws, so neither string of that entry is added.
                String ar = obj.get("ar").getAsString();
                String en = obj.get("en").getAsString();
                brivirenAR.add(ar);
                brivirenEN.add(en);
            }

            // The logged count is taken from brivirenAR, which equals brivirenEN's size because
            // the loop adds to both lists together.
            LOGGER.info("Loaded {} briviren", brivirenAR.size());
            // true is returned only when every element of the array was read as a pair.
            return true;

        } catch (Exception e) {
            LOGGER.error("Failed to load briviren.json", e);
            return false;
        }
    }

    /**
     * Writes a starter config with a 60-second interval and a set of ar/en pairs in the layout
     * loadBriviren expects. It is called only when the file is missing, and an IOException is
     * thrown to loadBriviren, which catches it.
     */
    private static void createDefault(Path path) throws IOException {
        // The text block removes the shared leading indentation; any whitespace left inside the
        // JSON does not affect parsing.
        String defaultJson = """
                {
                    "interval_seconds": 60,
                    "briviren": [
                        {
                        "ar": "استغفر الله",
                        "en": "I seek forgiveness from Allah"
                        },
                        {
                        "ar": "سبحان الله",
                        "en": "Glory be to Allah"
                        },
                        {
                        "ar": "الحمد لله",
                        "en": "All praise is due to Allah"
                        },
                        {
                        "ar": "الله اكبر",
                        "en": "Allah is the Greatest"
                        },
                        {
                        "ar": "لا اله الا الله",
                        "en": "There is no god but Allah"
                        },
                        {
                        "ar": "لا حول ولا قوة الا بالله",
                        "en": "There is no power nor strength except with Allah"
                        },
                        {
                        "ar": "حسبي الله ونعم الوكيل",
                        "en": "Allah is sufficient for me, and He is the best disposer of affairs"
                        },
                        {
                        "ar": "سبحان الله وبحمده",
                        "en": "Glory be to Allah and praise be to Him"
                        },
                        {
                        "ar": "سبحان الله العظيم",
                        "en": "Glory be to Allah, the Most Great"
                        },
                        {
                        "ar": "اللهم صل على محمد وعلى ال محمد كما صليت على ابراهيم وعلى ال ابراهيم انك حميد مجيد اللهم بارك على محمد وعلى ال محمد كما باركت على ابراهيم وعلى ال ابراهيم انك حميد مجيد",
                        "en": "O Allah, send prayers upon Muhammad and the family of Muhammad..."
                        },
                        {
                        "ar": "استغفر الله واتوب اليه",
                        "en": "I seek forgiveness from Allah and repent to Him"
                        },
                        {
                        "ar": "رضيت بالله ربا وبالاسلام دينا وبمحمد رسولا",
                        "en": "I am pleased with Allah as my Lord..."
                        },
                        {
                        "ar": "اللهم انك عفو تحب العفو فاعف عني",
                        "en": "O Allah, You are Pardoning..."
                        },
                        {
                        "ar": "لا اله الا انت سبحانك اني كنت من الظالمين",
                        "en": "There is no god but You..."
                        },
                        {
                        "ar": "سبحان الله والحمد لله ولا اله الا الله والله اكبر",
                        "en": "Glory be to Allah..."
                        },
                        {
                        "ar": "بسم الله الذي لا يضر مع اسمه شيء في الارض ولا في السماء وهو السميع العليم",
                        "en": "In the name of Allah..."
                        },
                        {
                        "ar": "اعوذ بكلمات الله التامات من شر ما خلق",
                        "en": "I seek refuge in the perfect words of Allah..."
                        },
                        {
                        "ar": "اللهم انت ربي لا اله الا انت خلقتني وانا عبدك وانا على عهدك ووعدك ما استطعت اعوذ بك من شر ما صنعت ابوء لك بنعمتك علي وابوء بذنبي فاغفر لي فانه لا يغفر الذنوب الا انت",
                        "en": "O Allah, You are my Lord..."
                        },
                        {
                        "ar": "اللهم صل وسلم على نبينا محمد",
                        "en": "O Allah, send blessings and peace..."
                        },
                        {
                        "ar": "ما شاء الله لا قوة الا بالله",
                        "en": "What Allah has willed..."
                        },
                        {
                        "ar": "ان الله وملائكته يصلون على النبي يا ايها الذين امنوا صلوا عليه وسلموا تسليما",
                        "en": "Indeed, Allah and His angels send blessings..."
                        },
                        {
                        "ar": "اللهم اجعل في قلبي نورا وفي بصري نورا وفي سمعي نورا وعن يميني نورا وعن شمالي نورا وفوقي نورا وتحتي نورا وامامي نورا وخلفي نورا واجعل لي يوم لقائك نورا",
                        "en": "O Allah, place light in my heart..."
                        },
                        {
                        "ar": "قل اللهم فاطر السماوات والارض عالم الغيب والشهادة انت تحكم بين عبادك في ما كانوا فيه يختلفون",
                        "en": "Say: O Allah, Creator of the heavens and the earth..."
                        },
                        {
                        "ar": "رب اني لما انزلت الي من خير فقير",
                        "en": "My Lord, I am in need of whatever good You send down to me"
                        }
                    ]
                }
                """;
        // Written as UTF-8 to match the UTF-8 read in loadBriviren, so the Arabic text survives the
        // round trip.
        Files.writeString(path, defaultJson, StandardCharsets.UTF_8);
    }
}
