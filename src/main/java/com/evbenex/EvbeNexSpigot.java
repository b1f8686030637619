/*
 * Wires the plugin together on enable: it copies the default config, starts the log and SQLite
 * data managers, registers the recovery listener and itself for events, and binds /recovery,
 * /register and /login to their command objects. It also holds the in-memory logged-in set, which
 * AuthCommand fills through loginPlayer and onQuit empties.
 */
package com.evbenex;

import com.evbenex.commands.AuthCommand;
import com.evbenex.commands.RecoveryCommand;
import com.evbenex.common.EvbeNexPlatform;
import com.evbenex.common.managers.DataManager;
import com.evbenex.common.managers.LogManager;
import com.evbenex.listeners.RecoveryListener;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The plugin's start on Spigot. Keeps who is logged in, until they quit.
 */
public class EvbeNexSpigot extends JavaPlugin implements EvbeNexPlatform, Listener {

    /**
     * Login state lives only in memory, so a restart or a quit drops it; AuthCommand adds to it
     * from a runTask callback on the main thread.
     */
    private final Set<UUID> loggedIn = new HashSet<>();
    private LogManager logManager;
    private DataManager dataManager;
    private RecoveryListener recoveryListener;

    @Override
    public void onEnable() {
        // Runs before anything reads the config, so a first start copies the bundled config.yml
        // into the data folder; an existing file is kept.
        saveDefaultConfig();
        logManager = new LogManager(this);
        logManager.log("EvbeNex " + getVersion() + " started");
        dataManager = new DataManager(this);

        recoveryListener = new RecoveryListener(this);
        getServer().getPluginManager().registerEvents(recoveryListener, this);
        // The plugin registers itself too, so onQuit receives quit events.
        getServer().getPluginManager().registerEvents(this, this);

        RecoveryCommand recoveryCommand = new RecoveryCommand(this);
        getCommand("recovery").setExecutor(recoveryCommand);
        getCommand("recovery").setTabCompleter(recoveryCommand);
        AuthCommand authCommand = new AuthCommand(this);
        getCommand("register").setExecutor(authCommand);
        getCommand("login").setExecutor(authCommand);
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        loggedIn.remove(e.getPlayer().getUniqueId());
    }

    public String getMessage(String key) {
        // For example getMessage("prefix") reads messages.prefix; a key that is not set gives
        // null.
        return getConfig().getString("messages." + key);
    }

    public boolean isLoggedIn(Player player) {
        return loggedIn.contains(player.getUniqueId());
    }

    public void loginPlayer(Player player) {
        loggedIn.add(player.getUniqueId());
    }

    public RecoveryListener getRecoveryListener() {
        return recoveryListener;
    }

    public DataManager getDataManager() {
        return dataManager;
    }

    public LogManager getLogManager() {
        return logManager;
    }

    @Override
    public void runAsync(Runnable runnable) {
        // AuthCommand runs its database work here and then returns to the main thread with
        // runTask.
        getServer().getScheduler().runTaskAsynchronously(this, runnable);
    }

    @Override
    public String getVersion() {
        return getDescription().getVersion();
    }
}
