/*
 * Drives the plugin end to end through the test Server: each test types lines such as "Alice:
 * /register a a", "quit Alice" or plain chat and checks the printed output, the log file or the
 * database. A fresh Server on a new temporary folder gives each test its own config, log and
 * data.db. Quitting drops the in-memory login while the database row stays, which tests use to
 * reach a registered but logged-out player.
 */
package com.evbenex;

import static org.junit.jupiter.api.Assertions.*;

import com.evbenex.common.security.Utils;
import com.evbenex.objects.RecoverySession;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.bukkit.Server;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EvbeNexSpigotTest {

    @TempDir
    File folder;
    private Server server;

    @BeforeEach
    void start() throws Exception {
        // The constructor loads plugin.yml, enables the plugin in folder/plugins/NAME and finishes
        // every task onEnable started.
        server = new Server(folder);
    }

    private String type(String... lines) throws Exception {
        StringBuilder printed = new StringBuilder();
        // Server.type waits for the tasks each line starts, so a line's database work is done
        // before the next line runs.
        for (String line : lines) printed.append(server.type(line));
        return printed.toString();
    }

    private void assertPrints(String expected, String... lines) throws Exception {
        String printed = type(lines);
        assertTrue(printed.contains(expected), printed);
    }

    /**
     * Leaves Alice registered with question 2 and answer Paris, and logged out.
     */
    private void setUpRecovery() throws Exception {
        type("Alice: /register secret1 secret1", "Alice: /recovery setup", "Alice: 2", "Alice: Paris", "quit Alice");
    }

    @Test
    void registerLoginAndQuitAreLogged() throws Exception {
        assertPrints("You are registered and logged in.", "Alice: /register secret1 secret1");
        assertPrints("already logged in", "Alice: /login secret1");
        assertPrints("already registered", "quit Alice", "Alice: /register secret1 secret1");
        assertPrints("Wrong password.", "Alice: /login secret2");
        assertPrints("You are logged in.", "Alice: /login secret1");

        String log = Files.readString(folder.toPath().resolve("plugins/EvbeNex/evbenex.log"));
        // The log must hold the start line, then register and login in that order; refused
        // attempts and the already-logged-in /login add nothing, since AuthCommand logs only on
        // success.
        assertTrue(log.matches("\\[\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d] EvbeNex 1\\.0\\.0 started\n"
                + ".*Actor: Alice \\| Action: register\n.*Actor: Alice \\| Action: login\n"), log);
    }

    @Test
    void registerAndLoginRefuseBadInput() throws Exception {
        assertPrints("[console] §cOnly players", "console: /login secret1");
        assertPrints("not registered", "Alice: /login secret1");
        assertPrints("Usage: /register", "Alice: /register secret1");
        assertPrints("do not match", "Alice: /register secret1 secret2");
        // The 6 comes from settings.min_password_length through %length%; short has 5 letters.
        assertPrints("at least 6", "Alice: /register short short");
    }

    @Test
    void setupStoresTheChosenQuestionAndLowercasedAnswer() throws Exception {
        assertPrints("must be logged in", "Alice: /recovery setup");
        type("Alice: /register secret1 secret1");
        assertPrints("1. §fWhat was the name of your first pet?", "Alice: /recovery setup");
        assertPrints("Please type a number.", "Alice: two");
        assertPrints("Invalid number.", "Alice: 4");
        String printed = type("Alice: 2", "Alice: Paris");
        assertTrue(printed.contains("In which city were you born?") && printed.contains("answer is saved"));
        // Lines typed during setup are taken by the recovery listener and never printed as chat.
        assertFalse(printed.contains("<Alice>"));

        UUID uuid = server.getPlayer("Alice").getUniqueId();
        // The answer is stored as a bcrypt hash of the lowercased text, so Paris checks as paris.
        assertTrue(Utils.checkPassword("paris", ((EvbeNexSpigot) server.plugin).getDataManager().getRecoveryAnswer(uuid)));
    }

    @Test
    void removeDeletesTheStoredQuestion() throws Exception {
        setUpRecovery();
        assertPrints("recovery question is removed", "Alice: /login secret1", "Alice: /recovery remove");
        assertPrints("no recovery question set", "Alice: /recovery remove");
        // After quitting, start also reports no question, because remove cleared it in the
        // database.
        assertPrints("no recovery question set", "quit Alice", "Alice: /recovery start");
    }

    @Test
    void rightAnswerLetsThePlayerSetANewPassword() throws Exception {
        setUpRecovery();
        assertPrints("must verify", "Alice: /recovery pass newpass1 newpass1");
        assertPrints("In which city were you born?", "Alice: /recovery start");
        assertPrints("Correct answer.", "Alice: PARIS");
        // After a correct answer chat is no longer captured, yet /recovery pass still works below.
        assertPrints("<Alice> hello", "Alice: hello");
        assertPrints("Usage: /recovery pass", "Alice: /recovery pass newpass1");
        assertPrints("do not match", "Alice: /recovery pass newpass1 newpass2");
        assertPrints("at least 6", "Alice: /recovery pass new new");
        assertPrints("password is changed", "Alice: /recovery pass newpass1 newpass1");
        assertPrints("already logged in", "Alice: /login newpass1");
        assertPrints("You are logged in.", "quit Alice", "Alice: /login newpass1");
    }

    @Test
    void startRefusesALoggedInPlayerAndAWrongAnswerEndsTheSession() throws Exception {
        setUpRecovery();
        assertPrints("already logged in", "Alice: /login secret1", "Alice: /recovery start");
        assertPrints("Wrong answer.", "quit Alice", "Alice: /recovery start", "Alice: London");
        // The wrong answer ended the session, so the next line is plain chat.
        assertPrints("<Alice> paris", "Alice: paris");
    }

    @Test
    void cancelAndExpiryEndTheSession() throws Exception {
        assertPrints("Cancelled.", "Alice: /register secret1 secret1", "Alice: /recovery setup", "Alice: Cancel");
        assertPrints("<Alice> 1", "Alice: 1");

        type("Alice: /recovery setup");
        RecoverySession session = ((EvbeNexSpigot) server.plugin).getRecoveryListener().getSession(server.getPlayer("Alice"));
        Field timestamp = RecoverySession.class.getDeclaredField("timestamp");
        timestamp.setAccessible(true);
        // Backdates the session by 60,001 ms through reflection, so the next chat line finds it
        // expired without waiting.
        timestamp.setLong(session, session.getTimestamp() - 60_001);
        // The whole output is compared, so the expiry message must be all that is printed and the
        // 1 must not reach chat.
        assertEquals("[Alice] §8[§bEvbeNex§8] §cYour recovery session has expired.\n", type("Alice: 1"));
        assertPrints("<Alice> 1", "Alice: 1");
    }

    @Test
    void recoveryIsForPlayersAndCanBeDisabled() throws Exception {
        assertPrints("[console] §cOnly players", "console: /recovery setup");
        assertPrints("Usage: /recovery", "Alice: /recovery");

        Path config = folder.toPath().resolve("plugins/EvbeNex/config.yml");
        Files.writeString(config, Files.readString(config).replace("enabled: true", "enabled: false"));
        // A new Server reads the edited config.yml, since saveDefaultConfig keeps a file that
        // exists.
        server = new Server(folder);
        assertPrints("recovery is disabled", "Alice: /recovery start");
    }

    @Test
    void tabSuggestsTheSubcommands() throws Exception {
        // The tab line keeps its trailing empty argument, so the completer sees one empty word.
        assertEquals("[setup, remove, start]\n", type("tab Alice: /recovery "));
    }
}
