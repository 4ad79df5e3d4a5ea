package standin;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.logging.StreamHandler;

import org.bg52.curiospaper.CuriosPaper;
import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.WorldCreator;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.CraftItemEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.inventory.PrepareItemCraftEvent;
import org.bukkit.event.inventory.PrepareSmithingEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.CraftingInventory;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.SmithingInventory;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The host side of the stand-in server, which the real API does not have: it starts a server in a
 * folder, loads plugins (the CuriosPaper replacement first, then each jar in plugins/ by its
 * plugin.yml), lets players join and run commands, runs ticks (the scheduler, then item pickup)
 * and applies a click as the server would. Its main reads console lines; tests call it directly.
 * It is not a Minecraft server: no terrain, physics, mobs' minds or network.
 */
public class StandInServer {
    private final File root;
    private final Server server = new Server();
    private final List<JavaPlugin> plugins = new ArrayList<>();

    public StandInServer(File root) {
        this.root = root;
        Bukkit.setServer(server);
        server.createWorld(new WorldCreator("world"));
    }

    public Server getServer() { return server; }
    public World getWorld() { return server.getWorld("world"); }

    /** Enables the CuriosPaper replacement, then every plugin jar in plugins/. */
    public void start() throws Exception {
        String curios = "name: CuriosPaper\nversion: 1.0\nmain: " + CuriosPaper.class.getName() + "\n";
        enable(new CuriosPaper(), new PluginDescriptionFile(new ByteArrayInputStream(curios.getBytes(StandardCharsets.UTF_8))),
                getClass().getClassLoader());
        // Unlike a server, which orders plugins by their dependencies and calls every onLoad
        // before enabling any, this enables each jar right after loading it, in the order
        // listFiles returns them, which Java leaves unspecified.
        File[] jars = new File(root, "plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        if (jars == null) return;
        for (File jar : jars) load(new URLClassLoader(new URL[] {jar.toURI().toURL()}, getClass().getClassLoader()));
    }

    /** Loads and enables the plugin whose plugin.yml the class loader holds. */
    public JavaPlugin load(ClassLoader loader) throws Exception {
        PluginDescriptionFile description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            description = new PluginDescriptionFile(in);
        }
        JavaPlugin plugin = (JavaPlugin) Class.forName(description.getMain(), true, loader).getDeclaredConstructor().newInstance();
        return enable(plugin, description, loader);
    }

    private JavaPlugin enable(JavaPlugin plugin, PluginDescriptionFile description, ClassLoader loader) {
        plugin.init(server, description, new File(root, "plugins/" + description.getName()), loader);
        for (Map.Entry<String, Map<String, Object>> e : description.getCommands().entrySet()) {
            PluginCommand command = new PluginCommand(e.getKey(), plugin);
            Map<String, Object> c = e.getValue() == null ? Map.of() : e.getValue();
            command.setUsage(String.valueOf(c.getOrDefault("usage", "")));
            command.setPermission((String) c.get("permission"));
            server.registerCommand(command);
        }
        for (Map.Entry<String, Map<String, Object>> e : description.getPermissions().entrySet()) {
            server.setPermissionDefault(e.getKey(), String.valueOf(e.getValue() == null ? "op" : e.getValue().getOrDefault("default", "op")));
        }
        server.getPluginManager().addPlugin(plugin);
        plugins.add(plugin);
        plugin.onLoad();
        server.getPluginManager().enablePlugin(plugin);
        return plugin;
    }

    /** Players leave, then the plugins are disabled, last loaded first. */
    public void stop() {
        for (Player p : new ArrayList<>(server.getOnlinePlayers())) quit(p);
        for (int i = plugins.size() - 1; i >= 0; i--) server.getPluginManager().disablePlugin(plugins.get(i));
    }

    /**
     * Only PlayerJoinEvent fires; a server fires login events before it that can refuse the
     * player.
     */
    public Player join(String name) {
        Player player = new Player(name, getWorld().getSpawnLocation());
        getWorld().addEntity(player);
        server.addPlayer(player);
        server.getPluginManager().callEvent(new PlayerJoinEvent(player, name + " joined the game"));
        return player;
    }

    public void quit(Player player) {
        player.closeInventory();
        server.getPluginManager().callEvent(new PlayerQuitEvent(player, player.getName() + " left the game"));
        server.removePlayer(player);
        player.getWorld().removeEntity(player);
    }

    /** Runs ticks: due tasks first, then dropped items age and players pick up what they touch. */
    public void tick(int ticks) {
        for (int t = 0; t < ticks; t++) {
            server.getScheduler().mainThreadHeartbeat();
            for (World world : server.getWorlds()) {
                for (Entity e : world.getEntities()) {
                    if (e instanceof Item && ((Item) e).getPickupDelay() > 0) ((Item) e).setPickupDelay(((Item) e).getPickupDelay() - 1);
                }
            }
            for (Player p : server.getOnlinePlayers()) {
                for (Entity e : p.getNearbyEntities(1, 0.5, 1)) if (e instanceof Item && !e.isDead()) pickUp(p, (Item) e);
            }
        }
    }

    /** A full inventory picks nothing up and fires no event, as on a server. */
    private void pickUp(Player player, Item item) {
        ItemStack stack = item.getItemStack();
        if (item.getPickupDelay() > 0 || stack.getAmount() <= 0) return;
        int space = 0;
        for (int i = 0; i < 36; i++) {
            ItemStack slot = player.getInventory().getItem(i);
            if (slot == null) space += stack.getMaxStackSize();
            else if (slot.isSimilar(stack)) space += Math.max(0, stack.getMaxStackSize() - slot.getAmount());
        }
        if (space <= 0) return;
        int taken = Math.min(space, stack.getAmount());
        EntityPickupItemEvent event = new EntityPickupItemEvent(player, item, stack.getAmount() - taken);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled() || item.isDead()) return;
        // The server rereads the stack after the event: a listener (a backpack) may have taken part of it
        stack = item.getItemStack();
        taken = Math.min(space, stack.getAmount());
        ItemStack moved = stack.clone();
        moved.setAmount(taken);
        player.getInventory().addItem(moved);
        stack.setAmount(stack.getAmount() - taken);
        if (stack.getAmount() <= 0) item.remove();
    }

    public InventoryClickEvent click(Player player, int rawSlot, ClickType click) { return click(player, rawSlot, click, -1); }

    /**
     * A click on a raw slot of the player's open screen: InventoryClickEvent (CraftItemEvent on a
     * crafting result), then, unless cancelled, what the server does for that click.
     */
    public InventoryClickEvent click(Player player, int rawSlot, ClickType click, int hotbarKey) {
        InventoryView view = player.getOpenInventory();
        InventoryType.SlotType type = view.getSlotType(rawSlot);
        Inventory top = view.getTopInventory();
        // This CraftItemEvent carries no recipe (null), where a server passes the recipe that
        // matched the grid.
        InventoryClickEvent event = type == InventoryType.SlotType.RESULT && top instanceof CraftingInventory
                ? new CraftItemEvent(null, view, type, rawSlot, click) : new InventoryClickEvent(view, type, rawSlot, click, hotbarKey);
        server.getPluginManager().callEvent(event);
        if (player.getOpenInventory() != view) return event;
        if (event.isCancelled()) {
            // A plug-in may have changed the grid: the server works out the result again
            prepare(view);
            return event;
        }
        ItemStack slot = view.getItem(rawSlot);
        ItemStack cursor = player.getItemOnCursor().getType() == Material.AIR ? null : player.getItemOnCursor();
        if (type == InventoryType.SlotType.RESULT) {
            if (slot == null) return event;
            // A shift-click takes the result once; a server keeps crafting while the inputs and
            // the inventory allow.
            if (click.isShiftClick()) player.getInventory().addItem(slot);
            else if (cursor == null) player.setItemOnCursor(slot.clone());
            else if (cursor.isSimilar(slot) && cursor.getAmount() + slot.getAmount() <= cursor.getMaxStackSize()) cursor.setAmount(cursor.getAmount() + slot.getAmount());
            else return event;
            view.setItem(rawSlot, null);
            // Each crafting input loses one item and nothing is left behind, where a server
            // applies the recipe's leftovers, such as an empty bucket.
            for (int i = 0; i < top.getSize(); i++) {
                ItemStack input = top.getItem(i);
                if (input != null && view.getSlotType(i) == InventoryType.SlotType.CRAFTING) input.setAmount(input.getAmount() - 1);
                if (input != null && input.getAmount() <= 0) top.setItem(i, null);
            }
        } else if (click == ClickType.NUMBER_KEY) {
            ItemStack hotbar = player.getInventory().getItem(hotbarKey);
            view.setItem(rawSlot, hotbar);
            player.getInventory().setItem(hotbarKey, slot);
        } else if (click.isShiftClick()) {
            if (slot == null) return event;
            Inventory target = view.getInventory(rawSlot) == top ? view.getBottomInventory() : top;
            if (target == top && top.getType() == InventoryType.CRAFTING) return event;
            ItemStack rest = target.addItem(slot.clone()).get(0);
            view.setItem(rawSlot, rest);
        } else if (cursor == null) {
            if (slot == null) return event;
            ItemStack taken = slot.clone();
            taken.setAmount(click.isRightClick() ? (slot.getAmount() + 1) / 2 : slot.getAmount());
            slot.setAmount(slot.getAmount() - taken.getAmount());
            view.setItem(rawSlot, slot);
            player.setItemOnCursor(taken);
        } else if (slot == null || cursor.isSimilar(slot)) {
            int have = slot == null ? 0 : slot.getAmount();
            int moved = Math.min(click.isRightClick() ? 1 : cursor.getAmount(), Math.min(cursor.getMaxStackSize(), 64) - have);
            if (moved <= 0) return event;
            ItemStack placed = cursor.clone();
            placed.setAmount(have + moved);
            view.setItem(rawSlot, placed);
            cursor.setAmount(cursor.getAmount() - moved);
            player.setItemOnCursor(cursor);
        } else {
            view.setItem(rawSlot, cursor);
            player.setItemOnCursor(slot);
        }
        if (view.getInventory(rawSlot) == top) prepare(view);
        return event;
    }

    /** A crafting grid or smithing table asks the plugins for its result after a change. */
    private void prepare(InventoryView view) {
        Inventory top = view.getTopInventory();
        if (top instanceof CraftingInventory) {
            ((CraftingInventory) top).setResult(null);
            // The result is cleared and left to listeners; a server first sets the result of a
            // matching registered recipe before firing this event.
            server.getPluginManager().callEvent(new PrepareItemCraftEvent((CraftingInventory) top, view, false));
        } else if (top instanceof SmithingInventory) {
            // The smithing result likewise starts as null, with no recipe lookup, and ends as
            // whatever the listeners set.
            PrepareSmithingEvent event = new PrepareSmithingEvent(view, null);
            server.getPluginManager().callEvent(event);
            ((SmithingInventory) top).setResult(event.getResult());
        }
    }

    /** Console: reads lines such as `join Steve`, `Steve: bp`, `give Steve leather_backpack`, `tick 20`, `stop`. */
    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] [%3$s] %5$s%6$s%n");
        Logger rootLogger = Logger.getLogger("");
        for (Handler h : rootLogger.getHandlers()) rootLogger.removeHandler(h);
        // Standard output, without closing standard error: an uncaught failure still prints its trace there
        rootLogger.addHandler(new StreamHandler(System.out, new SimpleFormatter()) {
            @Override
            public synchronized void publish(LogRecord record) {
                super.publish(record);
                flush();
            }
        });
        StandInServer host = new StandInServer(new File(args.length > 0 ? args[0] : "run"));
        host.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            String[] w = line.trim().split("\\s+");
            if (w[0].isEmpty()) continue;
            if (w[0].equals("stop")) break;
            Player player = w.length > 1 ? Bukkit.getPlayerExact(w[1]) : null;
            InventoryView before = player == null ? null : player.getOpenInventory();
            if (w[0].equals("join")) {
                player = host.join(w[1]);
                before = player.getOpenInventory();
            } else if (w[0].endsWith(":")) {
                player = Bukkit.getPlayerExact(w[0].substring(0, w[0].length() - 1));
                before = player == null ? null : player.getOpenInventory();
                if (player != null) Bukkit.dispatchCommand(player, line.substring(line.indexOf(':') + 1).trim().replaceFirst("^/", ""));
            } else if (w[0].equals("tick")) {
                host.tick(Integer.parseInt(w[1]));
            } else if ((w[0].equals("give") || w[0].equals("equip")) && player != null && w.length > 2) {
                ItemStack item = CuriosPaper.getInstance().getCuriosPaperAPI().createItemStack(w[2]);
                if (item == null && Material.getMaterial(w[2]) != null) item = new ItemStack(Material.getMaterial(w[2]));
                if (item == null) System.out.println("Unknown item " + w[2]);
                else if (w[0].equals("give")) player.getInventory().addItem(item);
                else CuriosPaper.getInstance().getCuriosPaperAPI().equipItem(player, "back", 0, item);
            } else {
                System.out.println("Commands: join NAME, NAME: COMMAND, give NAME ITEM, equip NAME ITEM, tick N, stop");
            }
            for (Player p : Bukkit.getOnlinePlayers()) {
                for (String m : p.getMessages()) System.out.println("[to " + p.getName() + "] " + m);
                p.getMessages().clear();
            }
            if (player != null && player.getOpenInventory() != before) printScreen(player);
        }
        host.stop();
    }

    private static void printScreen(Player player) {
        InventoryView view = player.getOpenInventory();
        StringBuilder sb = new StringBuilder(player.getName() + " sees \"" + view.getTitle() + "\" (" + view.getTopInventory().getSize() + " slots):");
        for (int i = 0; i < view.getTopInventory().getSize(); i++) {
            ItemStack item = view.getTopInventory().getItem(i);
            if (item != null) {
                String name = item.hasItemMeta() && item.getItemMeta().hasDisplayName() ? " \"" + item.getItemMeta().getDisplayName() + "\"" : "";
                sb.append("\n  ").append(i).append(": ").append(item.getType()).append(" x").append(item.getAmount()).append(name);
            }
        }
        System.out.println(sb);
    }
}
