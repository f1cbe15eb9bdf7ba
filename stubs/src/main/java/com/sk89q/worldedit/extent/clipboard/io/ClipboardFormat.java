// Stand-in for WorldEdit, for the MythicDungeons tests and console host.
package com.sk89q.worldedit.extent.clipboard.io;

import java.io.IOException;
import java.io.InputStream;

public class ClipboardFormat {
    public ClipboardReader getReader(InputStream in) throws IOException {
        return new ClipboardReader(in);
    }
}
