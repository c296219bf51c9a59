/*
 * A Packet kept in one file. Reading returns the file's content, the file name serves as the
 * packet id, and deleting removes the file.
 */
package com.norvavo.android.session.packet;

import com.norvavo.android.util.Files;

import java.io.File;

/**
 * A packet stored in a file of the session folder.
 */
public class FilePacket implements Packet {

    private final File file;

    public FilePacket(File file) {
        this.file = file;
    }

    @Override
    public String read() {
        return Files.readFile(file, 0);
    }

    @Override
    public String name() {
        return file.getName();
    }

    @Override
    public boolean delete() {
        return file.delete();
    }

    @Override
    public boolean equals(Object o) {
        // Equality and hashCode both use the absolute path, so two File objects naming the same
        // location count as the same packet in sets and maps.
        return o instanceof FilePacket && file.getAbsolutePath().equals(((FilePacket) o).file.getAbsolutePath());
    }

    @Override
    public int hashCode() {
        return file.getAbsolutePath().hashCode();
    }
}
