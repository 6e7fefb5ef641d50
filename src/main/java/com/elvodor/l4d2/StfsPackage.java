/*
 * Reads the fixed-size front of an STFS package through a FileChannel, checks its four-byte magic
 * and keeps its content type, title id and display name. A short or foreign file raises
 * IOException.
 */
package com.elvodor.l4d2;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;

/** Header of an STFS package (CON, LIVE or PIRS), read big-endian. */
final class StfsPackage {
    private static final int DISPLAY_NAME = 0x411;
    private static final int DISPLAY_NAME_BYTES = 0x80;

    final int contentType;
    final int titleId;
    final String displayName;

    StfsPackage(FileChannel ch) throws IOException {
        // 0x411 + 0x80 = 0x491 bytes, which ends exactly at the end of the display name field.
        ByteBuffer b = ByteBuffer.allocate(DISPLAY_NAME + DISPLAY_NAME_BYTES);
        // Reading at b.position() leaves the channel's own position unchanged, and a read of 0 or
        // -1 stops the loop.
        while (b.hasRemaining() && ch.read(b, b.position()) > 0) {
            // Positional reads until the header is full or the file ends.
        }
        if (b.hasRemaining()) throw new IOException("File too short for an STFS header");
        String magic = new String(b.array(), 0, 4, StandardCharsets.US_ASCII);
        if (!magic.equals("CON ") && !magic.equals("LIVE") && !magic.equals("PIRS")) {
            throw new IOException("Not an STFS package");
        }
        contentType = b.getInt(0x344);
        titleId = b.getInt(0x360);
        // The 0x80 bytes hold 64 UTF-16 chars, which are cut at the first NUL and trimmed, so "
        // Pack Two " gives Pack Two.
        String name = new String(b.array(), DISPLAY_NAME, DISPLAY_NAME_BYTES, StandardCharsets.UTF_16BE);
        int nul = name.indexOf('\0');
        displayName = (nul < 0 ? name : name.substring(0, nul)).trim();
    }
}
