/*
 * Builds minimal MP4 files for tests and gives access to the activity's player. mp4 writes an ftyp
 * box, a moov box holding mvhd and a trak with tkhd, then a 40000-byte mdat. Width, height,
 * duration and modification time are all set by the caller. box and wrap produce the size-prefixed
 * box bytes, and line picks a row out of tab-separated output.
 */
package dev.beldeza.prismvr;

import androidx.media3.exoplayer.ExoPlayer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.robolectric.util.ReflectionHelpers;

/** Test data: small MP4 files with real mvhd/tkhd header boxes, and the app's player. */
final class Fixture {
    static File mp4(File f, int w, int h, long durMs, long mtimeSec) throws IOException {
        f.getParentFile().mkdirs();
        // In version-0 mvhd, 4 bytes of version and flags plus 8 of times come before the
        // timescale of 1000 and the duration in ms. The 80 zero bytes fill the rest of the box.
        byte[] mvhd = box("mvhd", 4 + 8, (int) 1000, (int) durMs, 80, 0, 0);
        // In version-0 tkhd, width and height follow 76 bytes of earlier fields, written as 16.16
        // fixed point, so 1920 is stored as 1920 << 16.
        byte[] tkhd = box("tkhd", 4 + 20 + 8 + 8 + 36, w << 16, h << 16, 0, 0, 0);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(box("ftyp", 16, 0, 0, 0, 0, 0));
        out.write(wrap("moov", concat(mvhd, wrap("trak", tkhd))));
        out.write(box("mdat", 40000, 0, 0, 0, 0, 0));
        Files.write(f.toPath(), out.toByteArray());
        // The time is given in seconds and setLastModified takes milliseconds.
        f.setLastModified(mtimeSec * 1000);
        return f;
    }

    // A box of `zeros` zero bytes, then two ints, then `tail` zero bytes (the rest is padding).
    private static byte[] box(String type, int zeros, int a, int b, int tail, int c, int d) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(body);
        o.write(new byte[zeros]);
        // ftyp and mdat are zeros only; every other type gets the two ints.
        if (!type.equals("ftyp") && !type.equals("mdat")) { o.writeInt(a); o.writeInt(b); }
        o.write(new byte[tail]);
        return wrap(type, body.toByteArray());
    }

    private static byte[] wrap(String type, byte[] body) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(out);
        // The size field counts the 8-byte header itself, so a 12-byte body gives size 20.
        o.writeInt(8 + body.length);
        o.writeBytes(type);
        o.write(body);
        return out.toByteArray();
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] r = java.util.Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    /**
     * Reads the activity's private field named "player" by reflection.
     */
    static ExoPlayer player(MainActivity a) { return ReflectionHelpers.getField(a, "player"); }

    static String line(String lines, String name) {
        // Returns the first line whose second tab field equals name, else null: "a\tb" matches the
        // name "b".
        for (String l : lines.split("\n")) if (l.split("\t").length > 1 && l.split("\t")[1].equals(name)) return l;
        return null;
    }
}
