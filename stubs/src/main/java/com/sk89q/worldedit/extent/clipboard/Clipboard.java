// Stand-in for WorldEdit, for the MythicDungeons tests and console host.
package com.sk89q.worldedit.extent.clipboard;

public class Clipboard {
    private final int width;
    private final int height;
    private final int length;
    private final String[] blocks;

    public Clipboard(int width, int height, int length, String[] blocks) {
        this.width = width;
        this.height = height;
        this.length = length;
        this.blocks = blocks;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getLength() {
        return length;
    }

    /**
     * Real WorldEdit takes a BlockVector3 and returns a BlockState, not strings.
     */
    public String getBlock(int x, int y, int z) {
        return blocks[x + z * width + y * width * length];
    }
}
