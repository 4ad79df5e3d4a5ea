package org.bukkit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * Stand-in for the Paper server (an interface in the real API): the players, worlds, commands,
 * event bus and scheduler of one running stand-in. The host in package standin drives it.
 */
public class Server {
    private final Logger logger = Logger.getLogger("Minecraft");
    private final PluginManager pluginManager = new PluginManager(this);
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final Map<UUID, Player> players = new LinkedHashMap<>();
    private final Map<String, World> worlds = new LinkedHashMap<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    /** Permission name to its plugin.yml default (true, false, op, not op). */
    private final Map<String, String> permissionDefaults = new HashMap<>();

    public String getBukkitVersion() { return "1.21.4-R0.1-SNAPSHOT"; }
    public String getVersion() { return "stand-in (MC: 1.21.4)"; }
    public String getName() { return "StandIn"; }
    public Logger getLogger() { return logger; }
    public PluginManager getPluginManager() { return pluginManager; }
    public BukkitScheduler getScheduler() { return scheduler; }

    public Collection<? extends Player> getOnlinePlayers() { return new ArrayList<>(players.values()); }
    public Player getPlayer(UUID id) { return players.get(id); }

    public Player getPlayerExact(String name) {
        for (Player p : players.values()) if (p.getName().equalsIgnoreCase(name)) return p;
        return null;
    }

    /** Host side: a player comes online or leaves. */
    public void addPlayer(Player player) { players.put(player.getUniqueId(), player); }
    public void removePlayer(Player player) { players.remove(player.getUniqueId()); }

    public World getWorld(String name) { return worlds.get(name); }
    public List<World> getWorlds() { return new ArrayList<>(worlds.values()); }

    public World createWorld(WorldCreator creator) {
        return worlds.computeIfAbsent(creator.name(), n -> new World(n));
    }

    /**
     * Takes any size, where a real server throws unless the size is a multiple of 9 from 9 to 54.
     */
    public Inventory createInventory(InventoryHolder owner, int size, String title) {
        return new Inventory(InventoryType.CHEST, size, owner, title);
    }

    public PluginCommand getPluginCommand(String name) { return commands.get(name.toLowerCase()); }

    /** Host side: the commands and permission defaults a plugin.yml declares. */
    public void registerCommand(PluginCommand command) {
        commands.put(command.getName().toLowerCase(), command);
    }

    public void setPermissionDefault(String permission, String def) { permissionDefaults.put(permission, def); }

    /** Undeclared permissions default to operators only, as on a real server. */
    public boolean hasPermission(boolean op, String permission) {
        String def = permissionDefaults.getOrDefault(permission, "op").toLowerCase();
        switch (def) {
            case "true": return true;
            case "false": return false;
            case "not op": case "!op": return !op;
            default: return op;
        }
    }

    /**
     * Runs only commands added through registerCommand; built-in server commands such as help do
     * not exist here.
     */
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] parts = commandLine.trim().split("\\s+");
        PluginCommand command = getPluginCommand(parts[0]);
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        return command.execute(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
    }
}
