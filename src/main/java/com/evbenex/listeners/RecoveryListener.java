/*
 * Runs the chat side of the recovery flows that RecoveryCommand starts, and holds one
 * RecoverySession per player UUID. A SETUP session reads a question number and then an answer,
 * whose hash is saved. A RECOVERING session reads one answer and checks it against the stored
 * hash. The session's question id also marks progress: -1 means no question has been chosen and -2
 * means a save or check is running. DataManager work runs async, and session changes that follow
 * it are made through runTask on the main thread.
 */
package com.evbenex.listeners;

import com.evbenex.EvbeNexSpigot;
import com.evbenex.common.security.Utils;
import com.evbenex.objects.RecoverySession;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;

public class RecoveryListener implements Listener {

    private final EvbeNexSpigot plugin;
    /**
     * A concurrent map, because the async chat handler, async tasks and main-thread commands all
     * read and remove entries.
     */
    private final Map<UUID, RecoverySession> sessions = new ConcurrentHashMap<>();

    public RecoveryListener(EvbeNexSpigot plugin) {
        this.plugin = plugin;
    }

    /**
     * put replaces any existing session, so starting again resets the progress from the earlier
     * one.
     */
    public void startSession(Player player, RecoverySession.Type type) {
        sessions.put(player.getUniqueId(), new RecoverySession(type));
    }

    public void endSession(Player player) {
        sessions.remove(player.getUniqueId());
    }

    /**
     * Expired sessions are removed here when they are looked up. Callers get null both for no
     * session and for an expired one.
     */
    public RecoverySession getSession(Player player) {
        RecoverySession session = sessions.get(player.getUniqueId());
        if (session == null) return null;
        if (session.isExpired()) {
            sessions.remove(player.getUniqueId());
            return null;
        }
        return session;
    }

    /**
     * LOWEST priority runs before handlers of higher priority, which then receive the event
     * already cancelled.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onChat(AsyncPlayerChatEvent e) {
        Player p = e.getPlayer();
        UUID uuid = p.getUniqueId();

        // The map is read directly instead of through getSession, so an expired session can still
        // send its own expiry message below.
        RecoverySession session = sessions.get(uuid);
        if (session == null) return;

        if (session.isExpired()) {
            sessions.remove(uuid);
            p.sendMessage(Utils.format(plugin.getMessage("prefix") + plugin.getMessage("recovery_session_expired")));
            e.setCancelled(true);
            return;
        }

        // 已驗證的會話不再攔截聊天消息
        if (session.isVerified()) return;

        // 攔截聊天消息，不發送到公共頻道
        e.setCancelled(true);
        // Trimming means "cancel" and answers match no matter what spaces are around them.
        String msg = e.getMessage().trim();

        // "cancel" in any letter case works at any step, before the -2 check.
        if (msg.equalsIgnoreCase("cancel")) {
            sessions.remove(uuid);
            p.sendMessage(Utils.format(plugin.getMessage("prefix") + "&cCancelled."));
            return;
        }

        // -2 marks an answer in progress; messages typed meanwhile are dropped.
        if (session.getQuestionId() == -2) return;

        // SETUP
        if (session.getType() == RecoverySession.Type.SETUP) {
            // A question id of -1 means the player is still picking a question number.
            if (session.getQuestionId() == -1) {
                // 選擇問題編號
                try {
                    // With 5 questions, typing "3" stores index 2, while "0" or "6" fails the
                    // range check. Text that is not a number triggers the catch below.
                    int id = Integer.parseInt(msg);
                    List<String> questions = plugin.getConfig().getStringList("settings.recovery.questions");
                    if (id >= 1 && id <= questions.size()) {
                        session.setQuestionId(id - 1);
                        p.sendMessage(Utils.format(plugin.getMessage("prefix") + plugin.getMessage("recovery_answer_prompt").replace("%question%", questions.get(id - 1))));
                    } else {
                        p.sendMessage(Utils.format(plugin.getMessage("prefix") + "&cInvalid number. Try again or type cancel."));
                    }
                } catch (NumberFormatException ex) {
                    p.sendMessage(Utils.format(plugin.getMessage("prefix") + "&cPlease type a number."));
                }
            } else {
                // 消息即為答案
                String hashed = Utils.hashPassword(msg.toLowerCase());
                // The chosen index is read before it is overwritten with -2, and the saved copy
                // goes to setRecovery.
                int qId = session.getQuestionId();
                session.setQuestionId(-2);
                plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
                    plugin.getDataManager().setRecovery(uuid, qId, hashed);
                    // The session is removed only after the save and back on the main thread.
                    plugin.getServer().getScheduler().runTask(plugin, () -> {
                        p.sendMessage(Utils.format(plugin.getMessage("prefix") + plugin.getMessage("recovery_setup_success")));
                        sessions.remove(uuid);
                    });
                });
            }
        }
        // 還原
        else if (session.getType() == RecoverySession.Type.RECOVERING) {
            // Later messages are dropped until the check finishes. The id is not put back, because
            // a session either gets verified or is removed.
            session.setQuestionId(-2);
            plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
                String storedHash = plugin.getDataManager().getRecoveryAnswer(uuid);
                // A missing stored hash counts as a wrong answer and ends the session.
                if (storedHash != null && Utils.checkPassword(msg.toLowerCase(), storedHash)) {
                    plugin.getServer().getScheduler().runTask(plugin, () -> {
                        // Setting verified on the main thread is what allows /recovery pass to go
                        // ahead, and it also stops this handler from catching chat.
                        session.setVerified(true);
                        p.sendMessage(Utils.format(plugin.getMessage("prefix") + plugin.getMessage("recovery_verify_success")));
                        p.sendMessage(Utils.format(plugin.getMessage("prefix") + plugin.getMessage("recovery_pass_usage")));
                    });
                } else {
                    plugin.getServer().getScheduler().runTask(plugin, () -> {
                        p.sendMessage(Utils.format(plugin.getMessage("prefix") + plugin.getMessage("recovery_fail")));
                        // 答錯後結束會話
                        sessions.remove(uuid);
                    });
                }
            });
        }
    }
}
