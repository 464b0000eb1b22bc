/*
 * Drives the mod through a MinecraftServer that takes text lines and prints each player's messages
 * as "[name] text" on standard output, which the test captures and reads back. start() deletes the
 * config file and constructs the mod once, so the mod writes its default list, which is then
 * parsed into parallel Arabic and English lists. Each test gets a fresh server with alice (an
 * operator) and bob online. restore() rewrites the default file and reloads it, so every test
 * begins with 24 entries and 60 seconds.
 */
package com.briviren;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.MinecraftServer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Runs the mod as the stand-in server joins it. Surefire runs this in target/test-server, so the
 * config file is target/test-server/config/briviren/briviren.json.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class BrivirenTest {
    /**
     * Relative, so it resolves against the working directory, the same "config" folder the mod's
     * config directory points to.
     */
    private static final Path FILE = Path.of("config", "briviren", "briviren.json");
    /**
     * Captured once for the whole class because System.setOut is global; said() drains it after
     * each step.
     */
    private static final ByteArrayOutputStream OUT = new ByteArrayOutputStream();
    private static final ByteArrayOutputStream ERR = new ByteArrayOutputStream();
    private static String defaultFile;
    /**
     * AR.get(i) and EN.get(i) come from the same pair, which the broadcast test relies on to match
     * alice's line to bob's.
     */
    private static final List<String> AR = new ArrayList<>();
    private static final List<String> EN = new ArrayList<>();

    /**
     * A new server per test gives a fresh dispatcher and player list, while the mod instance from
     * start() stays.
     */
    private MinecraftServer server;

    @BeforeAll
    static void start() throws IOException {
        // Autoflush makes each println land in OUT before said() reads it, and UTF-8 keeps the
        // Arabic text intact.
        System.setOut(new PrintStream(OUT, true, StandardCharsets.UTF_8));
        System.setErr(new PrintStream(ERR, true, StandardCharsets.UTF_8));
        // With no file present, the constructor must write the default, which the first test
        // checks.
        Files.deleteIfExists(FILE);
        new Briviren();
        defaultFile = Files.readString(FILE, StandardCharsets.UTF_8);
        for (JsonElement e : JsonParser.parseString(defaultFile).getAsJsonObject().getAsJsonArray("briviren")) {
            JsonObject pair = e.getAsJsonObject();
            AR.add(pair.get("ar").getAsString());
            EN.add(pair.get("en").getAsString());
        }
    }

    @BeforeEach
    void joinAliceAndBob() {
        server = new MinecraftServer();
        server.handle("join alice");
        server.handle("join bob");
        server.handle("op alice");
        // Drops any setup output so each test's first read holds only its own lines.
        said();
    }

    /** Puts back the state of a start: the default file, reloaded, and no language chosen. */
    @AfterEach
    void restore() throws IOException {
        Files.writeString(FILE, defaultFile, StandardCharsets.UTF_8);
        // Runs as alice because only an operator may reload, so it must come before she leaves.
        server.handle("alice /briviren reload");
        // Leaving posts a logout event, which clears the language choice (see
        // logoutForgetsTheLanguage).
        server.handle("leave alice");
        server.handle("leave bob");
        said();
    }

    /** What the server printed since the last call. */
    private static String said() {
        String s = OUT.toString(StandardCharsets.UTF_8);
        OUT.reset();
        return s;
    }

    private String run(String... lines) {
        for (String line : lines)
            server.handle(line);
        return said();
    }

    private String tick(int times) {
        // Each tick posts one ServerTickEvent.Post; at 20 ticks a second, 20 * 60 ticks make the
        // default 60-second interval.
        for (int i = 0; i < times; i++)
            server.tick();
        return said();
    }

    private void reloadWith(String json) throws IOException {
        Files.writeString(FILE, json, StandardCharsets.UTF_8);
        run("alice /briviren reload");
    }

    @Test
    @Order(1)
    void loadOnStartWritesAndLoadsTheDefault() {
        // The default file holds 24 pairs.
        assertEquals(24, AR.size());
        assertTrue(defaultFile.contains("\"interval_seconds\": 60"));
        String help = run("alice /briviren en", "alice /briviren help");
        assertTrue(help.contains("[alice] §7Loaded briviren: §b24\n"), help);
        assertTrue(help.contains("[alice] §7Interval: §b60 seconds\n"), help);
    }

    @Test
    void broadcastSendsOnePairToEveryPlayerInTheirLanguageEachInterval() {
        // Alice switches to English and bob stays on the default Arabic.
        run("alice /briviren en");
        // Waits for one broadcast, so that the timer stands at 0.
        for (int i = 0; i < 20 * 60 && tick(1).isEmpty(); i++) {
        }
        // After a broadcast, 1199 ticks stay silent and the 1200th broadcasts again.
        assertEquals("", tick(20 * 60 - 1));
        // Alice comes first because the player list keeps join order.
        String[] lines = tick(1).split("\n");
        assertEquals(2, lines.length);
        assertTrue(lines[0].startsWith("[alice] §e"), lines[0]);
        int index = EN.indexOf(lines[0].substring("[alice] §e".length()));
        assertTrue(index >= 0, lines[0]);
        // Bob's Arabic must be the same index as alice's English, so both got one pair.
        assertEquals("[bob] §e" + AR.get(index), lines[1]);
    }

    @Test
    void brivirenAnswersOneEntryInTheCallersLanguage() {
        String reply = run("bob /briviren");
        // A direct reply has a space after §e, unlike a broadcast line.
        assertTrue(reply.startsWith("[bob] §e "), reply);
        assertTrue(AR.contains(reply.substring("[bob] §e ".length()).strip()), reply);
    }

    @Test
    void helpShowsTheCountAndIntervalInEachLanguage() {
        String arabic = run("bob /briviren help");
        assertTrue(arabic.contains("[bob] §7عدد الأذكار المحملة: §b24\n"), arabic);
        assertTrue(arabic.contains("[bob] §7الفاصل الزمني: §b60 ثانية\n"), arabic);
        String english = run("alice /briviren en", "alice /briviren help");
        assertTrue(english.contains("[alice] §a/briviren reload §7→ Reload the briviren list\n"), english);
    }

    @Test
    void reloadTakesTheEditedFileAndReplacesTheCommandsInterval() throws IOException {
        // The 30 set here must be replaced by the file's 15 on reload.
        run("alice /briviren en", "alice /briviren 30");
        Files.writeString(FILE, "{\"interval_seconds\": 15, \"briviren\": [{\"ar\": \"عربي\", \"en\": \"English\"}]}",
                StandardCharsets.UTF_8);
        assertEquals("[alice] §a Briviren list reloaded successfully!\n", run("alice /briviren reload"));
        String help = run("alice /briviren help");
        assertTrue(help.contains("§7Loaded briviren: §b1\n") && help.contains("§7Interval: §b15 seconds\n"), help);
        assertEquals("[alice] §e English\n", run("alice /briviren"));
        // Bob fails the reload node's requirement, so the dispatcher skips it and reports an
        // unknown command.
        assertEquals("[bob] Unknown command: briviren reload\n", run("bob /briviren reload"));
        assertEquals("[bob] §a تم إعادة تحميل قائمة الأذكار بنجاح!\n", run("op bob", "bob /briviren reload"));
    }

    @Test
    void enAndArSwitchTheCallersLanguage() throws IOException {
        reloadWith("{\"briviren\": [{\"ar\": \"عربي\", \"en\": \"English\"}]}");
        assertEquals("[alice] §a English language selected\n[alice] §e English\n[bob] §e عربي\n",
                run("alice /briviren en", "alice /briviren", "bob /briviren"));
        assertEquals("[alice] §a تم اختيار اللغة العربية\n[alice] §e عربي\n",
                run("alice /briviren ar", "alice /briviren"));
    }

    @Test
    void secondsSetsTheIntervalAndRestartsTheTimer() {
        // 150 ticks leaves the timer mid-interval, so the following checks show the command
        // restarts the count.
        tick(150);
        assertEquals("[alice] §a Briviren interval changed to §b10 seconds§a.\n",
                run("alice /briviren en", "alice /briviren 10").replace("[alice] §a English language selected\n", ""));
        assertEquals("", tick(20 * 10 - 1));
        assertEquals(2, tick(1).split("\n").length);
        // A non-operator gets no match, and help below still shows 10.
        assertEquals("[bob] Unknown command: briviren 20\n", run("bob /briviren 20"));
        assertTrue(run("bob /briviren help").contains("§7الفاصل الزمني: §b10 ثانية\n"));
        // Accepted, and no broadcast comes within the old 200 ticks.
        run("alice /briviren 1000000000");
        assertEquals("", tick(20 * 10));
    }

    @Test
    void logoutForgetsTheLanguage() throws IOException {
        reloadWith("{\"briviren\": [{\"ar\": \"عربي\", \"en\": \"English\"}]}");
        run("alice /briviren en", "leave alice", "join alice");
        // Rejoining gives the same UUID, yet the reply is Arabic again.
        assertEquals("[alice] §e عربي\n", run("alice /briviren"));
    }

    @Test
    void anEmptyListSendsNothingAndTheTimerStillRestarts() throws IOException {
        run("alice /briviren 10");
        reloadWith("{\"interval_seconds\": 10, \"briviren\": []}");
        assertEquals("[alice] §cNo briviren loaded!\n", run("alice /briviren"));
        // A whole interval with an empty list prints nothing.
        assertEquals("", tick(20 * 10));
        reloadWith("{\"interval_seconds\": 10, \"briviren\": [{\"ar\": \"عربي\", \"en\": \"English\"}]}");
        // The reload restarts the timer: 199 silent ticks, then a broadcast on the 200th.
        assertEquals("", tick(20 * 10 - 1));
        assertEquals("[alice] §eعربي\n[bob] §eعربي\n", tick(1));
    }

    @Test
    void theFilesIntervalDefaultsTo60AndIsRaisedTo10() throws IOException {
        // A file without interval_seconds gives 60, not the 30 set by command.
        run("alice /briviren 30");
        reloadWith("{\"briviren\": []}");
        assertTrue(run("bob /briviren help").contains("§b60 ثانية"));
        reloadWith("{\"interval_seconds\": 5, \"briviren\": []}");
        assertTrue(run("bob /briviren help").contains("§b10 ثانية"));
    }

    @Test
    void aMalformedFileIsLoggedAndSwallowed() throws IOException {
        // Cleared so only this reload's error output is checked.
        ERR.reset();
        reloadWith("{ bad");
        assertTrue(ERR.toString(StandardCharsets.UTF_8).contains("Failed to load briviren.json"));
        // A failed load keeps the previous 24 entries.
        assertTrue(run("bob /briviren help").contains("§7عدد الأذكار المحملة: §b24\n"));
        // The second entry has no "en", and the count of 1 shows it is dropped while the first is
        // kept.
        reloadWith("{\"briviren\": [{\"ar\": \"عربي\", \"en\": \"English\"}, {\"ar\": \"ثاني\"}]}");
        assertTrue(run("bob /briviren help").contains("§7عدد الأذكار المحملة: §b1\n"));
    }

    @Test
    void anIntervalBelow10IsRefusedAndLeavesTheInterval() {
        String reply = run("alice /briviren 9");
        // A refused value gives a reply without the success colour §a.
        assertTrue(reply.startsWith("[alice] ") && !reply.contains("§a"), reply);
        assertTrue(run("bob /briviren help").contains("§b60 ثانية"));
    }

    @Test
    void theConsoleCannotRunBriviren() throws IOException {
        // The file is changed but not loaded: the console's reload must fail, so help still shows
        // 24.
        Files.writeString(FILE, "{\"briviren\": []}", StandardCharsets.UTF_8);
        String reply = run("/briviren", "/briviren reload");
        // Console output has no "[name]" prefix, so this checks the replies went to the console
        // and to no player.
        assertFalse(reply.isEmpty() || reply.contains("["), reply);
        assertTrue(run("bob /briviren help").contains("§7عدد الأذكار المحملة: §b24\n"));
    }
}
