/*
 * Lists vanilla materials with a kind code that sets block status and stack size. Here getMaterial
 * upper-cases its input, so "stone" finds STONE, unlike Bukkit's, which needs the exact enum name.
 */
package org.bukkit;

/**
 * Stand-in for the Material enum: only the vanilla materials that the plug-in, its configs and its
 * tests name. The number gives the kind: 0 item (stacks to 64), 1 block, 2 unstackable, 3 stacks
 * to 16.
 */
public enum Material {
    AIR(1), STONE(1), COBBLESTONE(1), DIRT(1), GRASS_BLOCK(1), SAND(1), GRAVEL(1), PISTON(1), COBWEB(1), OBSIDIAN(1),
    TNT(1), CHEST(1), HOPPER(1), JUKEBOX(1), CRAFTING_TABLE(1), FURNACE(1), BLAST_FURNACE(1), SMOKER(1),
    SMITHING_TABLE(1), ANVIL(1), GRAY_STAINED_GLASS_PANE(1), COAL_BLOCK(1), IRON_BLOCK(1), GOLD_BLOCK(1),
    DIAMOND_BLOCK(1), REDSTONE_BLOCK(1), LAPIS_BLOCK(1), EMERALD_BLOCK(1), NETHERITE_BLOCK(1), RAW_IRON_BLOCK(1),
    RAW_COPPER_BLOCK(1), COPPER_BLOCK(1), RAW_GOLD_BLOCK(1), COAL(0), IRON_INGOT(0), GOLD_INGOT(0), DIAMOND(0),
    REDSTONE(0), LAPIS_LAZULI(0), EMERALD(0), NETHERITE_INGOT(0), RAW_IRON(0), RAW_COPPER(0), COPPER_INGOT(0),
    RAW_GOLD(0), LEATHER(0), STRING(0), PAPER(0), ARROW(0), NETHERITE_UPGRADE_SMITHING_TEMPLATE(0), BUCKET(3),
    CARROT_ON_A_STICK(2), MUSIC_DISC_13(2), MUSIC_DISC_CAT(2), IRON_PICKAXE(2), IRON_AXE(2), IRON_SHOVEL(2),
    DIAMOND_PICKAXE(2), APPLE(0), BREAD(0), COOKED_BEEF(0), COOKED_PORKCHOP(0), COOKED_CHICKEN(0), COOKED_MUTTON(0),
    COOKED_COD(0), COOKED_SALMON(0), CARROT(0), POTATO(0), BAKED_POTATO(0), GOLDEN_CARROT(0), MELON_SLICE(0),
    COOKIE(0), PUMPKIN_PIE(0), SWEET_BERRIES(0), DRIED_KELP(0), BEETROOT(0), COOKED_RABBIT(0), GLOW_BERRIES(0);

    private final int kind;

    Material(int kind) {
        this.kind = kind;
    }

    public boolean isBlock() { return kind == 1; }

    public int getMaxStackSize() {
        return kind == 2 ? 1 : kind == 3 ? 16 : 64;
    }

    public static Material getMaterial(String name) {
        try {
            return valueOf(name.toUpperCase());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
