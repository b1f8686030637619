/*
 * Runs the /recovery command for players. The setup and remove options manage a saved security
 * question while the player is logged in. The start and pass options let a logged-out player reset
 * their password. Setup and start open a session in the RecoveryListener, whose chat handler
 * collects the question number and the answer. Pass then needs that session to be a recovering
 * session that has already been verified. DataManager calls run in async scheduler tasks, and
 * steps that start or end sessions or log the player in go back to the main thread through
 * runTask. Every branch returns true, so the server never prints the command's usage on its own.
 */
package com.evbenex.commands;

import com.evbenex.EvbeNexSpigot;
import com.evbenex.common.security.Utils;
import com.evbenex.objects.RecoverySession;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RecoveryCommand implements CommandExecutor, TabCompleter {

    /**
     * Gives access to config, messages, the DataManager, the RecoveryListener's sessions and the
     * scheduler.
     */
    private final EvbeNexSpigot plugin;

    public RecoveryCommand(EvbeNexSpigot plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        // Console and other non-player senders are turned away before the enabled check, because
        // every option works on a player's UUID.
        if (!(sender instanceof Player)) {
            sender.sendMessage(Utils.format(plugin.getMessage("admin_players_only")));
            return true;
        }

        Player player = (Player) sender;
        UUID uuid = player.getUniqueId();

        // When recovery is disabled, every option is blocked, including remove.
        if (!plugin.getConfig().getBoolean("settings.recovery.enabled")) {
            player.sendMessage(Utils.format(plugin.getMessage("prefix") + plugin.getMessage("recovery_disabled")));
            return true;
        }

        if (args.length == 0) {
            player.sendMessage(Utils.format(plugin.getMessage("recovery_setup_usage")));
            return true;
        }

        // The option name is lowercased, so "Setup" and "SETUP" match the same branch as "setup".
        String sub = args[0].toLowerCase();

        // 设置
        if (sub.equals("setup")) {
            if (!plugin.isLoggedIn(player)) {
                player.sendMessage(Utils.format(plugin.getMessage("prefix") + plugin.getMessage("error_not_logged")));
                return true;
            }

            // The session is stored before the list is sent, and it replaces any session the
            // player already had. The player's next chat line is then read as a question number.
            plugin.getRecoveryListener().startSession(player, RecoverySession.Type.SETUP);

            List<String> questions = plugin.getConfig().getStringList("settings.recovery.questions");
            player.sendMessage(Utils.format(plugin.getMessage("prefix") + plugin.getMessage("recovery_question_list")));
            // The list is numbered from 1 while the config list starts at 0. The listener
            // subtracts 1, so typing 2 picks questions.get(1).
            for (int i = 0; i < questions.size(); i++) {
                player.sendMessage(Utils.format(" &b" + (i + 1) + ". &f" + questions.get(i)));
            }
            return true;
        }

        // 移除
        if (sub.equals("remove")) {
            if (!plugin.isLoggedIn(player)) {
                player.sendMessage(Utils.format(plugin.getMessage("prefix") + plugin.getMessage("error_not_logged")));
                return true;
            }

            // The lookup and removal run off the main thread. A question id of -1 from the
            // DataManager means nothing is saved, so there is nothing to remove.
            plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
                if (plugin.getDataManager().getRecoveryQuestionId(uuid) == -1) {
                    player.sendMessage(Utils.format(plugin.getMessage("prefix") + plugin.getMessage("recovery_not_set")));
                    return;
                }
                plugin.getDataManager().removeRecovery(uuid);
                player.sendMessage(Utils.format(plugin.getMessage("prefix") + plugin.getMessage("recovery_remove_success")));
            });
            return true;
        }

        // 启动
        if (sub.equals("start")) {
            // Start only works while logged out, because it leads to a password reset followed by
            // a login.
            if (plugin.isLoggedIn(player)) {
                player.sendMessage(Utils.format(plugin.getMessage("prefix") + plugin.getMessage("error_already_logged")));
                return true;
            }

            // 異步讀取已保存的問題編號
            plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
                int qId = plugin.getDataManager().getRecoveryQuestionId(uuid);
                if (qId == -1) {
                    player.sendMessage(Utils.format(plugin.getMessage("prefix") + plugin.getMessage("recovery_not_set")));
                    return;
                }

                List<String> questions = plugin.getConfig().getStringList("settings.recovery.questions");

                // Safety check
                if (qId >= questions.size()) {
                    player.sendMessage(Utils.format(plugin.getMessage("prefix") + "&cConfig Error: Question index out of bounds."));
                    return;
                }

                String question = questions.get(qId);

                // 返回主線程以啟動會話並發送消息
                plugin.getServer().getScheduler().runTask(plugin, () -> {
                    plugin.getRecoveryListener().startSession(player, RecoverySession.Type.RECOVERING);
                    player.sendMessage(Utils.format(plugin.getMessage("prefix") + plugin.getMessage("recovery_answer_prompt").replace("%question%", question)));
                });
            });
            return true;
        }

        // 传
        if (sub.equals("pass")) {
            // Exactly three arguments are needed: "pass", the new password and its confirmation.
            if (args.length != 3) {
                player.sendMessage(Utils.format(plugin.getMessage("recovery_pass_usage")));
                return true;
            }

            // getSession removes an expired session and returns null. An expired or missing
            // session gets the same refusal as one that has not been verified.
            RecoverySession session = plugin.getRecoveryListener().getSession(player);
            if (session == null || session.getType() != RecoverySession.Type.RECOVERING || !session.isVerified()) {
                player.sendMessage(Utils.format(plugin.getMessage("prefix") + "&cYou must verify your recovery question first. Use /recovery start."));
                return true;
            }

            String p1 = args[1];
            String p2 = args[2];

            if (!p1.equals(p2)) {
                player.sendMessage(Utils.format(plugin.getMessage("prefix") + plugin.getMessage("error_match_pass")));
                return true;
            }

            int minLen = plugin.getConfig().getInt("settings.min_password_length");
            if (p1.length() < minLen) {
                player.sendMessage(Utils.format(plugin.getMessage("prefix") + plugin.getMessage("error_length_pass").replace("%length%", String.valueOf(minLen))));
                return true;
            }

            // The hash is worked out before the async task, so only the stored value goes to the
            // DataManager.
            String hash = Utils.hashPassword(p1);
            plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
                plugin.getDataManager().updatePassword(uuid, hash);
                // The session is ended and the player logged in only after updatePassword returns,
                // and both steps happen on the main thread.
                plugin.getServer().getScheduler().runTask(plugin, () -> {
                    plugin.getRecoveryListener().endSession(player);
                    plugin.loginPlayer(player);
                    player.sendMessage(Utils.format(plugin.getMessage("prefix") + plugin.getMessage("recovery_pass_changed")));
                });
            });

            return true;
        }

        // An unknown option does nothing and sends no message.
        return true;
    }

    @Override
    public @Nullable List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        // Suggestions are given only for the first argument. Returning null for later arguments
        // lets the server fall back to its default completion.
        if (args.length == 1) {
            return Arrays.asList("setup", "remove", "start");
        }
        return null;
    }
}
