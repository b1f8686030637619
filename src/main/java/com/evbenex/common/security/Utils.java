package com.evbenex.common.security;

import org.mindrot.jbcrypt.BCrypt;

/**
 * Text and password helpers shared by every platform, so nothing here imports Bukkit.
 */
public final class Utils {

    private Utils() {
    }

    /**
     * Turns &amp; colour codes into the § codes that Minecraft shows.
     */
    public static String format(String text) {
        return text.replaceAll("&([0-9a-fk-orA-FK-OR])", "§$1");
    }

    public static String hashPassword(String password) {
        return BCrypt.hashpw(password, BCrypt.gensalt());
    }

    public static boolean checkPassword(String password, String hash) {
        return BCrypt.checkpw(password, hash);
    }
}
