package org.bukkit.block;

import org.bukkit.Material;

/** Stand-in for a jukebox state: the record set here is written to the block, and starts playing, by update(). */
public class Jukebox extends BlockState {
    private Material playing;

    public Jukebox(Block block) {
        super(block);
        this.playing = block.record;
    }

    public Material getPlaying() { return playing == null ? Material.AIR : playing; }
    public void setPlaying(Material record) { this.playing = record; }
    public boolean isPlaying() { return block.record != null && block.recordPlaying; }

    /** The song ends; the record stays in. */
    public void stopPlaying() { block.recordPlaying = false; }

    @Override
    public boolean update() {
        block.record = playing;
        block.recordPlaying = playing != null;
        return true;
    }
}
