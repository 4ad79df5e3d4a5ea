package org.bukkit.command;

/** Stand-in for Command: a name, usage and the permission it needs. */
public abstract class Command {
    private final String name;
    /**
     * Starts empty, while Bukkit's Command starts it as "/" plus the name.
     */
    private String usage = "";
    private String permission;

    protected Command(String name) { this.name = name; }

    public abstract boolean execute(CommandSender sender, String label, String[] args);

    public String getName() { return name; }
    public String getUsage() { return usage; }
    public Command setUsage(String usage) { this.usage = usage; return this; }
    public String getPermission() { return permission; }
    public void setPermission(String permission) { this.permission = permission; }
}
