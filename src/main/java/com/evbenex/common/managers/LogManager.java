/*
 * Keeps a plain-text action log for the plugin, using the platform's data folder for the file and
 * its logger for errors. The constructor makes sure the folder and the file exist. Each log call
 * then appends one line on its own.
 */
package com.evbenex.common.managers;

import com.evbenex.common.EvbeNexPlatform;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Level;

/**
 * Appends timestamped lines to evbenex.log in the platform data folder.
 */
public class LogManager {

    private final EvbeNexPlatform platform;
    private final File logFile;

    /**
     * mkdirs is only called when the folder is missing, and its result is not checked. A failure
     * shows up later as an error when the file is created.
     */
    public LogManager(EvbeNexPlatform platform) {
        this.platform = platform;
        File folder = platform.getDataFolder();
        if (!folder.exists()) folder.mkdirs();

        logFile = new File(folder, "evbenex.log");
        createLogFile();
    }

    /**
     * A failure here is only reported. log still tries later, and FileWriter in append mode
     * creates the file if it is missing.
     */
    private void createLogFile() {
        if (!logFile.exists()) {
            try {
                logFile.createNewFile();
            } catch (IOException e) {
                platform.getLogger().log(Level.SEVERE, "Could not create log file", e);
            }
        }
    }

    /**
     * Each call opens, writes and closes the file, so nothing stays open between calls. A new
     * SimpleDateFormat is made each time, so no formatter state is shared between threads. If
     * writing fails, the line is lost and a warning is logged.
     */
    public void log(String message) {
        try (PrintWriter writer = new PrintWriter(new FileWriter(logFile, true))) {
            String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
            writer.println("[" + date + "] " + message);
        } catch (IOException e) {
            platform.getLogger().log(Level.WARNING, "Failed to write to log file", e);
        }
    }

    /**
     * A call such as logAction("admin", "reset") writes "[ACTION] Actor: admin | Action: reset"
     * after the timestamp.
     */
    public void logAction(String actor, String action) {
        log("[ACTION] Actor: " + actor + " | Action: " + action);
    }
}
