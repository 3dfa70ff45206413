/*
 * Pulls title, artist, album and genre from what Fetcher returned. fromTag walks the ID3v2 frames
 * within the bytes actually read. from falls back to the icy headers only when the tag yields none
 * of the four frames.
 */
package com.pritafen.chinesemusic;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

/**
 * The track data of a fetched track: from its ID3v2 tag (v2.3 or v2.4; frames TIT2, TPE1, TALB,
 * TCON) or, for a stream, from its icy-name and icy-genre headers. A field that is not there is
 * empty.
 */
public class PlaylistData {

    private static final List<String> FRAMES = Arrays.asList("TIT2", "TPE1", "TALB", "TCON");

    public String title = "", artist = "", album = "", genre = "";

    /**
     * @return the data of the result, or null when the result is null or has neither tag nor icy
     *         headers
     */
    static PlaylistData from(FetchResult result) {
        if (result == null) {
            return null;
        }
        PlaylistData data = fromTag(result.body);
        // Header names are in lower case, as Fetcher stores them. With only icy-genre present, the
        // title stays empty.
        if (data == null && result.headers != null
                && (result.headers.containsKey("icy-name") || result.headers.containsKey("icy-genre"))) {
            data = new PlaylistData();
            data.title = orEmpty(result.headers.get("icy-name"));
            data.genre = orEmpty(result.headers.get("icy-genre"));
        }
        return data;
    }

    private static PlaylistData fromTag(byte[] b) {
        if (b == null || b.length < 10 || b[0] != 'I' || b[1] != 'D' || b[2] != '3'
                || (b[3] != 3 && b[3] != 4)) {
            return null;
        }
        boolean v4 = b[3] == 4;
        // The frame walk never goes past the bytes read: a tag claiming 1000 bytes with only 300
        // fetched stops at 300.
        int end = Math.min(b.length, 10 + syncsafe(b, 6));
        int pos = 10;
        if ((b[5] & 0x40) != 0 && end >= 14) {
            // extended header: v2.4 counts its own size, v2.3 does not
            pos += v4 ? syncsafe(b, 10) : 4 + int32(b, 10);
        }
        PlaylistData data = null;
        // A zero byte where a frame id should start marks padding and ends the walk. So does
        // having fewer than 10 bytes left for a frame header.
        while (pos + 10 <= end && b[pos] != 0) {
            String id = new String(b, pos, 4, StandardCharsets.ISO_8859_1);
            int size = v4 ? syncsafe(b, pos + 4) : int32(b, pos + 4);
            int start = pos + 10;
            // A frame that overruns the tag ends the walk, as does a negative v2.3 size caused by
            // a set top bit; fields found before it are kept.
            if (size < 0 || size > end - start) {
                break;
            }
            pos = start + size;
            // Skipping empty frames also keeps text from getting a negative length. A later
            // duplicate of a frame overwrites the earlier value.
            if (size == 0 || !FRAMES.contains(id)) {
                continue;
            }
            String text = text(b, start, size);
            if (data == null) {
                data = new PlaylistData();
            }
            switch (id) {
                case "TIT2": data.title = text; break;
                case "TPE1": data.artist = text; break;
                case "TALB": data.album = text; break;
                case "TCON": data.genre = text; break;
                default: break;
            }
        }
        return data;
    }

    /** The first value of a text frame; its first byte names the text encoding. */
    private static String text(byte[] b, int start, int size) {
        Charset charset;
        switch (b[start]) {
            case 1: charset = StandardCharsets.UTF_16; break;
            case 2: charset = StandardCharsets.UTF_16BE; break;
            case 3: charset = StandardCharsets.UTF_8; break;
            default: charset = StandardCharsets.ISO_8859_1; break;
        }
        // With size 5, the bytes 03, 'H', 'i', 00, 'x' decode as UTF-8 to "Hi", because the text
        // after the NUL is dropped.
        String text = new String(b, start + 1, size - 1, charset);
        int nul = text.indexOf('\0');
        return nul >= 0 ? text.substring(0, nul) : text;
    }

    /** A 28-bit size stored 7 bits a byte. */
    static int syncsafe(byte[] b, int i) {
        // Takes the low 7 bits of each of the four bytes: 00 00 02 01 gives 2*128+1 = 257, and the
        // largest result is 2^28-1.
        return (b[i] & 0x7f) << 21 | (b[i + 1] & 0x7f) << 14 | (b[i + 2] & 0x7f) << 7 | (b[i + 3] & 0x7f);
    }

    private static int int32(byte[] b, int i) {
        return (b[i] & 0xff) << 24 | (b[i + 1] & 0xff) << 16 | (b[i + 2] & 0xff) << 8 | (b[i + 3] & 0xff);
    }

    private static String orEmpty(String s) {
        return s != null ? s : "";
    }
}
