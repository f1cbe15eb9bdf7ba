// Stand-in for WorldEdit, for the MythicDungeons tests and console host.
package com.sk89q.worldedit.extent.clipboard.io;

import java.io.File;

public class ClipboardFormats {
    public static ClipboardFormat findByFile(File file) {
        return file.getName().toLowerCase().endsWith(".schem") ? new ClipboardFormat() : null;
    }
}
