// Part of the server stand-ins (PC server, DLNA server, MediaStore): reads a video file's size,
// duration and frame size from its MP4 header boxes (moov/mvhd and the first sized trak/tkhd).
package stubs;

import java.io.File;
import java.io.RandomAccessFile;

public final class Mp4Info {
    public long durationMs;
    public int width, height;

    public static Mp4Info read(File f) {
        Mp4Info info = new Mp4Info();
        try (RandomAccessFile in = new RandomAccessFile(f, "r")) {
            walk(in, 0, in.length(), info);
        } catch (Exception ignored) {
            // not an MP4, or a damaged one: nothing known
        }
        return info;
    }

    private static void walk(RandomAccessFile in, long from, long to, Mp4Info info) throws Exception {
        long pos = from;
        while (pos + 8 <= to) {
            in.seek(pos);
            long size = in.readInt() & 0xFFFFFFFFL;
            byte[] type = new byte[4];
            in.readFully(type);
            int header = 8;
            if (size == 1) { size = in.readLong(); header = 16; }
            else if (size == 0) size = to - pos;
            if (size < header) return;
            String t = new String(type, "ISO-8859-1");
            if (t.equals("moov") || t.equals("trak")) walk(in, pos + header, pos + size, info);
            else if (t.equals("mvhd")) {
                int version = in.readInt() >>> 24;
                in.skipBytes(version == 1 ? 16 : 8);
                long timescale = in.readInt() & 0xFFFFFFFFL;
                long duration = version == 1 ? in.readLong() : in.readInt() & 0xFFFFFFFFL;
                if (timescale > 0) info.durationMs = duration * 1000 / timescale;
            } else if (t.equals("tkhd") && info.width == 0) {
                int version = in.readInt() >>> 24;
                in.skipBytes(version == 1 ? 32 : 20);
                in.skipBytes(8 + 8 + 36);
                info.width = in.readInt() >>> 16;
                info.height = in.readInt() >>> 16;
            }
            pos += size;
        }
    }
}
