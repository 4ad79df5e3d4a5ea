package org.bukkit.command;

/** Runs a command; false sends the command's usage. */
public interface CommandExecutor {
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
