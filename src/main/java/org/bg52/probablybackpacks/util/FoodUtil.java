package org.bg52.probablybackpacks.util;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Food values for the feeding upgrade, read from food.yml in the jar. Bukkit has no portable way
 * to ask a material how much it restores, so the vanilla values are listed there.
 */
public class FoodUtil {

    private static final Map<Material, FoodInfo> FOODS = new HashMap<>();

    public static final class FoodInfo {
        public final int nutrition;
        /** Saturation points added, not the vanilla saturation modifier. */
        public final float saturation;

        private FoodInfo(int nutrition, float saturation) {
            this.nutrition = nutrition;
            this.saturation = saturation;
        }
    }

    /**
     * Entries whose material this server lacks are skipped.
     */
    public static void loadFoodInfo(JavaPlugin plugin) {
        try (Reader reader = new InputStreamReader(plugin.getResource("food.yml"), StandardCharsets.UTF_8)) {
            YamlConfiguration foods = YamlConfiguration.loadConfiguration(reader);
            for (String name : foods.getKeys(false)) {
                Material material = VersionUtil.getMaterial(name);
                if (material == null) continue;
                FOODS.put(material, new FoodInfo(foods.getInt(name + ".nutrition"), (float) foods.getDouble(name + ".saturation")));
            }
        } catch (IOException e) {
            plugin.getLogger().warning("Could not read food.yml: " + e.getMessage());
        }
    }

    /** Null when the material is not a listed food. */
    public static FoodInfo getFoodInfo(Material material) {
        return FOODS.get(material);
    }
}
