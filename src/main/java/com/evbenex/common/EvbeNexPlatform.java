/*
 * Methods a server platform provides to shared code: async execution, version, logger and data
 * folder.
 */
package com.evbenex.common;

import java.io.File;
import java.util.logging.Logger;

public interface EvbeNexPlatform {

    void runAsync(Runnable runnable);

    String getVersion();

    Logger getLogger();

    File getDataFolder();
}
