package org.bg52.probablybackpacks.util;

import java.lang.reflect.Method;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.Recipe;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Utility class for detecting Minecraft/Bukkit version at runtime.
 * Allows the plugin to adapt behavior based on available API methods.
 */
public class VersionUtil {
    
    private static int majorVersion = -1;
    private static int minorVersion = -1;
    private static int patchVersion = -1;
    
    // Cache for method availability checks
    private static Boolean supportsSmithItemEvent = null;
    private static Boolean supportsCraftingRecipe = null;
    private static Boolean supportsEntityPoseChangeEvent = null;
    private static Method craftingRecipeMethod = null;
    private static boolean craftingRecipeMethodChecked = false;
    
    static {
        // Runs once at class load, so every getter and isAtLeast sees parsed values rather than
        // the -1 initial values.
        parseVersion();
    }
    
    /**
     * Parses the Bukkit version string to extract major, minor, and patch versions.
     * Handles formats like "1.20.1", "1.15.0", etc.
     */
    private static void parseVersion() {
        // Any exception from either Bukkit call falls back to 1.14.0 instead of failing class
        // initialisation.
        try {
            // Try to get version using Bukkit.getBukkitVersion() first
            String versionString = Bukkit.getBukkitVersion();
            if (tryParse(versionString)) {
                return;
            }
            
            // Fallback: try Bukkit.getVersion()
            versionString = Bukkit.getVersion();
            if (tryParse(versionString)) {
                return;
            }
            
            // If both fail, use safe defaults
            majorVersion = 1;
            minorVersion = 14;
            patchVersion = 0;
        } catch (Exception e) {
            // Silently fail - will use defaults
            majorVersion = 1;
            minorVersion = 14;
            patchVersion = 0;
        }
    }
    
    /**
     * Attempts to parse a version string and extract version numbers.
     * 
     * @param versionStr Version string to parse
     * @return true if parsing was successful
     */
    private static boolean tryParse(String versionStr) {
        if (versionStr == null || versionStr.trim().isEmpty()) {
            return false;
        }
        
        // Try to match common version patterns: 1.20.1, 1.20, 1.15.0, etc.
        Pattern pattern = Pattern.compile("(\\d+)\\.(\\d+)(?:\\.(\\d+))?");
        Matcher matcher = pattern.matcher(versionStr);
        // find() takes the first dotted pair anywhere in the string, e.g. "1.20.1-R0.1-SNAPSHOT"
        // gives 1, 20, 1 and "1.20" gives 1, 20, 0.
        if (matcher.find()) {
            try {
                // Fields are assigned one by one, so a later overflow can leave earlier ones set;
                // the caller then overwrites them.
                majorVersion = Integer.parseInt(matcher.group(1));
                minorVersion = Integer.parseInt(matcher.group(2));
                if (matcher.group(3) != null) {
                    patchVersion = Integer.parseInt(matcher.group(3));
                } else {
                    patchVersion = 0;
                }
                return true;
            } catch (NumberFormatException e) {
                // Continue to next parsing attempt
                return false;
            }
        }
        
        return false;
    }
    
    /**
     * Gets the major version number (e.g., 1 for 1.x.x)
     * 
     * @return Major version number
     */
    public static int getMajorVersion() {
        return majorVersion;
    }
    
    /**
     * Gets the minor version number (e.g., 20 for 1.20.1)
     * 
     * @return Minor version number
     */
    public static int getMinorVersion() {
        return minorVersion;
    }
    
    /**
     * Gets the patch version number (e.g., 1 for 1.20.1)
     * 
     * @return Patch version number
     */
    public static int getPatchVersion() {
        return patchVersion;
    }
    
    /**
     * Checks if the server is running at least the specified minimum version.
     * 
     * @param minMajor Minimum major version
     * @param minMinor Minimum minor version
     * @param minPatch Minimum patch version
     * @return true if server version is >= specified version
     */
    public static boolean isAtLeast(int minMajor, int minMinor, int minPatch) {
        // Compares major, then minor, then patch. For example, 1.20.1 against 1.21.3 is decided
        // false at the minor step.
        if (majorVersion > minMajor) return true;
        if (majorVersion < minMajor) return false;
        if (minorVersion > minMinor) return true;
        if (minorVersion < minMinor) return false;
        return patchVersion >= minPatch;
    }
    
    /**
     * Checks if the server is running at least the specified minimum version.
     * Patch version defaults to 0.
     * 
     * @param minMajor Minimum major version
     * @param minMinor Minimum minor version
     * @return true if server version is >= specified version
     */
    public static boolean isAtLeast(int minMajor, int minMinor) {
        return isAtLeast(minMajor, minMinor, 0);
    }
    
    /**
     * Returns a formatted version string (e.g., "1.20.1")
     * 
     * @return Formatted version string
     */
    public static String getVersionString() {
        return majorVersion + "." + minorVersion + "." + patchVersion;
    }
    
    /**
     * Safely retrieves a Material by name, returning null if not found.
     * This allows using new materials that don't exist in older versions.
     * 
     * @param materialName The name of the material (e.g., "AMETHYST_SHARD")
     * @return The Material if found, null otherwise
     */
    public static Material getMaterial(String materialName) {
        try {
            // A null name throws NullPointerException from valueOf, which is not caught here.
            return Material.valueOf(materialName);
        } catch (IllegalArgumentException e) {
            // Material doesn't exist in this version
            return null;
        }
    }
    
    /**
     * Checks if a material exists in the current Minecraft version.
     * 
     * @param materialName The name of the material to check
     * @return true if the material exists
     */
    public static boolean hasMaterial(String materialName) {
        return getMaterial(materialName) != null;
    }
    
    /**
     * Checks if SmithItemEvent is available (requires 1.20+).
     * Uses caching to avoid repeated reflection calls.
     * 
     * @return true if SmithItemEvent class exists and is available
     */
    public static boolean supportsSmithItemEvent() {
        // Cache the result to avoid repeated reflection
        if (supportsSmithItemEvent == null) {
            // The version gate skips the class lookup entirely below 1.20.
            if (!isAtLeast(1, 20)) {
                supportsSmithItemEvent = false;
            } else {
                // Even on 1.20+, verify the class actually exists
                try {
                    Class.forName("org.bukkit.event.inventory.SmithItemEvent");
                    supportsSmithItemEvent = true;
                } catch (Exception e) {
                    // Class doesn't exist on this version
                    supportsSmithItemEvent = false;
                }
            }
        }
        return supportsSmithItemEvent;
    }
    
    /**
     * Checks if Bukkit.getCraftingRecipe is available (requires 1.15+).
     * Uses caching to avoid repeated reflection calls.
     * 
     * @return true if the method is available on this server
     */
    public static boolean supportsCraftingRecipe() {
        // Cache the result to avoid repeated reflection
        if (supportsCraftingRecipe == null) {
            // A null field means not yet checked. The first result is kept for the life of the
            // class.
            if (!isAtLeast(1, 15)) {
                supportsCraftingRecipe = false;
            } else {
                // Even on 1.15+, verify the method actually exists
                try {
                    Bukkit.class.getMethod("getCraftingRecipe", ItemStack[].class, 
                        World.class);
                    supportsCraftingRecipe = true;
                } catch (Exception e) {
                    // Method doesn't exist on this server
                    supportsCraftingRecipe = false;
                }
            }
        }
        return supportsCraftingRecipe;
    }
    
    /**
     * Checks if EntityPoseChangeEvent is available.
     * Uses caching to avoid repeated reflection calls.
     * 
     * @return true if EntityPoseChangeEvent is available on this server
     */
    public static boolean supportsEntityPoseChangeEvent() {
        // Cache the result to avoid repeated reflection
        if (supportsEntityPoseChangeEvent == null) {
            // Check if the event class exists using reflection
            try {
                Class.forName("org.bukkit.event.entity.EntityPoseChangeEvent");
                supportsEntityPoseChangeEvent = true;
            } catch (Exception e) {
                // Event doesn't exist on this server
                supportsEntityPoseChangeEvent = false;
            }
        }
        return supportsEntityPoseChangeEvent;
    }
    
    /**
     * Safely attempts to get a crafting recipe using Bukkit.getCraftingRecipe if available.
     * The method is looked up and invoked via reflection.
     * 
     * @param matrix The crafting matrix
     * @param world The world context
     * @return The Recipe if found, null otherwise (if method unavailable or recipe not found)
     */
    public static Recipe getCraftingRecipeSafe(ItemStack[] matrix, World world) {
        if (!supportsCraftingRecipe()) {
            return null;
        }
        
        try {
            // Cache the method reference to avoid repeated lookups
            if (!craftingRecipeMethodChecked) {
                // Set before the lookup so a failed getMethod is not retried. The null method then
                // makes every later call return null.
                craftingRecipeMethodChecked = true;
                craftingRecipeMethod = Bukkit.class.getMethod("getCraftingRecipe", 
                    ItemStack[].class, World.class);
            }
            
            if (craftingRecipeMethod == null) {
                return null;
            }
            
            // Call the method to get the recipe
            return (Recipe) craftingRecipeMethod.invoke(null, matrix, world);
        } catch (Exception e) {
            // Lookup or invocation failed - return null to indicate no match
            return null;
        }
    }
    
    /**
     * Safely sets the item model on an ItemMeta, using the item model API if available (1.21.3+),
     * and sets custom model data whenever it is provided.
     * 
     * <p>This method uses reflection to call {@code setItemModel(NamespacedKey)} on servers
     * reporting 1.21.3 or newer. Failures are ignored.
     * 
     * <p><strong>Note:</strong> When both modelName and customModelID are provided, both are applied
     * on 1.21.3+ servers; older servers only receive the custom model data.
     * 
     * @param meta The ItemMeta to modify
     * @param modelName The item model name (namespaced key string like "namespace:key"), or null to skip
     * @param customModelID The custom model ID (int), or null to skip
     */
    public static void setItemModelSafe(ItemMeta meta, String modelName, Integer customModelID) {
        if (meta == null) {
            return;
        }
        
        // Try to use item model API if available (1.21.3+)
        if (isAtLeast(1, 21, 3) && modelName != null && !modelName.trim().isEmpty()) {
            try {
                // Parse namespaced key from string (format: "namespace:key" or just "key" for minecraft namespace)
                NamespacedKey modelKey = parseNamespacedKey(modelName);
                if (modelKey != null) {
                    // Looked up reflectively so servers without setItemModel fall into the catch
                    // instead of failing.
                    Method setItemModelMethod = ItemMeta.class.getMethod("setItemModel", NamespacedKey.class);
                    setItemModelMethod.invoke(meta, modelKey);
                }
            } catch (Exception e) {
                // Method doesn't exist or failed - ignored
            }
        }
        
        // Custom model data is applied whenever provided
        if (customModelID != null) {
            // Applied on every version, independent of whether the item model step succeeded.
            meta.setCustomModelData(customModelID);
        }
    }
    
    /**
     * Parses a namespaced key string into a NamespacedKey object.
     * Supports formats like "namespace:key" or just "key" (defaults to minecraft namespace).
     * 
     * @param keyString The key string to parse
     * @return The NamespacedKey, or null if invalid
     */
    private static NamespacedKey parseNamespacedKey(String keyString) {
        // The blank check uses the trimmed text, but the untrimmed string is what gets split and
        // passed on.
        if (keyString == null || keyString.trim().isEmpty()) {
            return null;
        }
        
        // Check if it contains a namespace (has colon)
        String[] parts = keyString.split(":", 2);
        if (parts.length == 2) {
            // Has namespace - use NamespacedKey constructor
            return new NamespacedKey(parts[0], parts[1]);
        } else {
            // No namespace - default to minecraft
            return NamespacedKey.minecraft(keyString);
        }
    }
}
