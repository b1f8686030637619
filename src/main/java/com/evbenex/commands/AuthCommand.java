/*
 * Runs /register and /login through one path. It first checks, on the main thread, that the sender
 * is a player who is not logged in, then checks the argument count, that the two passwords match
 * and the minimum length. The stored bcrypt hash is then read off the main thread. Only when that
 * check passes does it store a new hash for registration and then, back on the main thread, log
 * the player in, log the action and send the success message.
 */
package com.evbenex.commands;

import com.evbenex.EvbeNexSpigot;
import com.evbenex.common.security.Utils;

import java.util.UUID;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

/**
 * Handles /register and /login, which log a player in and write that to the log.
 */
public class AuthCommand implements CommandExecutor {

    private final EvbeNexSpigot plugin;

    public AuthCommand(EvbeNexSpigot plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(Utils.format(plugin.getMessage("admin_players_only")));
            return true;
        }

        Player player = (Player) sender;
        if (plugin.isLoggedIn(player)) {
            player.sendMessage(Utils.format(plugin.getMessage("prefix") + plugin.getMessage("error_already_logged")));
            return true;
        }

        // Each command's messages are named after it.
        String name = command.getName();
        boolean register = name.equals("register");
        // Register wants the password twice and login once; /register a b passes this check, while
        // /login a b gets login_usage.
        if (args.length != (register ? 2 : 1)) {
            player.sendMessage(Utils.format(plugin.getMessage(name + "_usage")));
            return true;
        }

        String password = args[0];
        if (register && !password.equals(args[1])) {
            player.sendMessage(Utils.format(plugin.getMessage("prefix") + plugin.getMessage("error_match_pass")));
            return true;
        }

        // A setting that is absent reads as 0, which lets any length pass; login skips this check,
        // so only new passwords are held to it.
        int minLen = plugin.getConfig().getInt("settings.min_password_length");
        if (register && password.length() < minLen) {
            player.sendMessage(Utils.format(plugin.getMessage("prefix") + plugin.getMessage("error_length_pass").replace("%length%", String.valueOf(minLen))));
            return true;
        }

        UUID uuid = player.getUniqueId();
        plugin.runAsync(() -> {
            String storedHash = plugin.getDataManager().getPassword(uuid);
            // Registering fails when a hash already exists; login fails on no hash or a bcrypt
            // mismatch. null means go ahead.
            String error = register ? (storedHash == null ? null : "error_already_registered")
                    : storedHash == null ? "error_not_registered"
                    : Utils.checkPassword(password, storedHash) ? null : "error_wrong_pass";
            if (error != null) {
                player.sendMessage(Utils.format(plugin.getMessage("prefix") + plugin.getMessage(error)));
                return;
            }

            // No row exists on this path, so updatePassword inserts one.
            if (register) plugin.getDataManager().updatePassword(uuid, Utils.hashPassword(password));
            // The logged-in set and the log change on the main thread, and only after the hash is
            // written.
            plugin.getServer().getScheduler().runTask(plugin, () -> {
                plugin.loginPlayer(player);
                plugin.getLogManager().logAction(player.getName(), name);
                player.sendMessage(Utils.format(plugin.getMessage("prefix") + plugin.getMessage(name + "_success")));
            });
        });
        return true;
    }
}
