package org.bukkit.command;

import org.bukkit.plugin.Plugin;

/** Stand-in for PluginCommand: a plugin.yml command handed to its executor. */
public class PluginCommand extends Command {
    private final Plugin owner;
    private CommandExecutor executor;

    public PluginCommand(String name, Plugin owner) {
        super(name);
        this.owner = owner;
    }

    public Plugin getPlugin() { return owner; }
    public void setExecutor(CommandExecutor executor) { this.executor = executor; }

    /** The declared permission is checked first; a false result sends the usage line. */
    @Override
    public boolean execute(CommandSender sender, String label, String[] args) {
        if (!owner.isEnabled() || executor == null) return false;
        if (getPermission() != null && !sender.hasPermission(getPermission())) {
            sender.sendMessage("§cI'm sorry, but you do not have permission to perform this command.");
            return true;
        }
        boolean ok = executor.onCommand(sender, this, label, args);
        if (!ok && !getUsage().isEmpty()) sender.sendMessage(getUsage().replace("<command>", label));
        return ok;
    }
}
