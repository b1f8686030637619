// Stand-in for the Bukkit API, written for this project: prints each message as "[NAME] message".
package org.bukkit.command;

public class CommandSender {

    private final String name;
    private final StringBuffer output;

    public CommandSender(String name, StringBuffer output) {
        this.name = name;
        this.output = output;
    }

    public String getName() {
        return name;
    }

    public void sendMessage(String message) {
        output.append("[" + name + "] " + message + "\n");
    }
}
