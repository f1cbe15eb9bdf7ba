// Stand-in for WorldEdit, for the MythicDungeons tests and console host.
package com.sk89q.worldedit.extent.clipboard.io;

import com.sk89q.worldedit.extent.clipboard.Clipboard;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import net.kyori.adventure.nbt.BinaryTagIO;
import net.kyori.adventure.nbt.CompoundBinaryTag;

public class ClipboardReader implements Closeable {
    private final InputStream in;

    public ClipboardReader(InputStream in) {
        this.in = in;
    }

    /**
     * Only the size, Palette and BlockData tags are read in this stub; block entities and
     * entities, which WorldEdit's schematic reader also loads, are dropped.
     */
    public Clipboard read() throws IOException {
        CompoundBinaryTag root = BinaryTagIO.reader().read(in, BinaryTagIO.Compression.GZIP);
        int width = root.getShort("Width") & 0xFFFF;
        int height = root.getShort("Height") & 0xFFFF;
        int length = root.getShort("Length") & 0xFFFF;
        CompoundBinaryTag palette = root.getCompound("Palette");
        String[] names = new String[palette.size()];
        for (String name : palette.keySet()) {
            int id = palette.getInt(name);
            if (id < 0 || id >= names.length) {
                throw new IOException("Palette id out of range: " + id);
            }
            names[id] = name;
        }
        byte[] data = root.getByteArray("BlockData");
        String[] blocks = new String[width * height * length];
        int pos = 0;
        for (int i = 0; i < blocks.length; i++) {
            int value = 0;
            int shift = 0;
            int b;
            do {
                if (pos >= data.length || shift > 28) {
                    throw new IOException("Bad BlockData at block " + i);
                }
                b = data[pos++] & 0xFF;
                value |= (b & 0x7F) << shift;
                shift += 7;
            } while ((b & 0x80) != 0);
            if (value >= names.length || names[value] == null) {
                throw new IOException("Unknown palette id: " + value);
            }
            blocks[i] = names[value];
        }
        return new Clipboard(width, height, length, blocks);
    }

    @Override
    public void close() throws IOException {
        in.close();
    }
}
