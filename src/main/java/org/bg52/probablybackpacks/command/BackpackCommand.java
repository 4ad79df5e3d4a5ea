/*
 * Routes the command for players only. With no arguments it opens the worn backpack through the
 * backpack screen manager, "blacklist" opens the blacklist editor for players with the permission,
 * and any other first argument prints usage.
 */
package org.bg52.probablybackpacks.command;

import org.bg52.probablybackpacks.manager.BackpackGuiManager;
import org.bg52.probablybackpacks.manager.BlacklistGuiManager;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * /bp opens the worn backpack; /bp blacklist opens the blacklist screen for those allowed.
 */
public class BackpackCommand implements CommandExecutor {

    private final BackpackGuiManager guiManager;
    private final BlacklistGuiManager blacklistGuiManager;

    public BackpackCommand(BackpackGuiManager guiManager, BlacklistGuiManager blacklistGuiManager) {
        this.guiManager = guiManager;
        this.blacklistGuiManager = blacklistGuiManager;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Non-player senders are turned away because both screens must open for a player.
        if (!(sender instanceof Player)) {
            sender.sendMessage("§cOnly players can use this command.");
            return true;
        }
        Player player = (Player) sender;

        if (args.length == 0) {
            guiManager.openBackpackFromCurios(player);
        } else if (args[0].equalsIgnoreCase("blacklist")) {
            if (player.hasPermission("probablybackpacks.blacklist")) {
                blacklistGuiManager.open(player);
            } else {
                player.sendMessage("§cYou don't have permission to edit the blacklist.");
            }
        } else {
            player.sendMessage("§eUsage: /" + label + " [blacklist]");
        }
        // Returning true in every case stops Bukkit from also sending its own usage message.
        return true;
    }
}
