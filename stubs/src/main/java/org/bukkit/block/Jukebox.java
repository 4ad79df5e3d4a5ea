package org.bukkit.block;

import org.bukkit.Material;

/** Stand-in for a jukebox state: the record set here is written to the block by update(). */
public class Jukebox extends BlockState {
    private Material playing;

    public Jukebox(Block block) {
        super(block);
        this.playing = block.record;
    }

    public Material getPlaying() { return playing == null ? Material.AIR : playing; }
    public void setPlaying(Material record) { this.playing = record; }

    @Override
    public boolean update() {
        block.record = playing;
        return true;
    }
}
