/*
 * Turns manifest text into a map of global properties and an ordered list of file entries. parse
 * reads it line by line: blank lines are skipped, lines starting with $ fill properties, and every
 * other line must carry at least five TAB-separated fields and becomes an Entry. Once every line
 * is read, the entry count is checked against $NUM_ENTRIES when one was given, and an empty list
 * is rejected. getBuildId and getTotalBytes only read the parsed result.
 */
package com.ixdaro.bootstrap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Parses the bootstrapper manifest served alongside the packaged data:
 *
 * <pre>
 *   $KEY=value          <- global properties (e.g. BUILD_ID=, NUM_ENTRIES=)
 *   FileName\tSize\tSHA1:HEX\tChunkId\tRelUrl
 *   ...
 * </pre>
 *
 * Entry tokens are TAB separated.
 */
public final class BootstrapManifest {

    /**
     * Immutable record; parse is its only creator in this class.
     */
    public static final class Entry {
        public final String fileName;
        public final long fileSize;     // bytes
        public final String sha1;       // uppercase hex, or null when unavailable
        public final int chunkId;       // 0 when not numeric
        public final String relativeUrl;

        Entry(String fileName, long fileSize, String sha1, int chunkId, String relativeUrl) {
            this.fileName = fileName;
            this.fileSize = fileSize;
            this.sha1 = sha1;
            this.chunkId = chunkId;
            this.relativeUrl = relativeUrl;
        }
    }

    /** Global properties from $KEY=value lines. */
    public final Map<String, String> properties = new HashMap<>();
    /**
     * Kept in manifest order; duplicate file names are not merged.
     */
    public final List<Entry> entries = new ArrayList<>();

    /**
     * Null when the manifest had no $BUILD_ID line.
     */
    public String getBuildId() { return properties.get("BUILD_ID"); }

    /**
     * Sums declared sizes, for example entries of 100 and 250 bytes give 350.
     */
    public long getTotalBytes() {
        long t = 0;
        for (Entry e : entries) t += e.fileSize;
        return t;
    }

    /**
     * Parse manifest text. Throws IllegalArgumentException on malformed input
     * (bad field count, bad size, bad $NUM_ENTRIES, entry count mismatch,
     * no entries).
     */
    public static BootstrapManifest parse(String text) throws IllegalArgumentException {
        BootstrapManifest m = new BootstrapManifest();
        // -1 means no $NUM_ENTRIES line was seen, which skips the count check at the end.
        int numEntriesDeclared = -1;

        String[] lines = text.split("\r?\n");
        for (String rawLine : lines) {
            String line = rawLine.trim();
            if (line.isEmpty()) continue;

            if (line.startsWith("$")) {
                int eq = line.indexOf('=');
                // Catches both a line with no '=' (eq is -1) and "$=value" (eq is 1, empty key);
                // "$BUILD_ID=v1.18" gives eq 9 and key BUILD_ID.
                if (eq <= 1) continue; // not a key=value line; ignore
                String key = line.substring(1, eq).trim();
                String value = line.substring(eq + 1).trim();
                m.properties.put(key, value);
                // If $NUM_ENTRIES appears more than once, the last value wins.
                if (key.equals("NUM_ENTRIES")) {
                    try {
                        numEntriesDeclared = Integer.parseInt(value);
                    } catch (NumberFormatException e) {
                        throw new IllegalArgumentException("Bad $NUM_ENTRIES: " + value);
                    }
                }
                continue;
            }

            // Fields after the fifth are ignored.
            String[] parts = rawLine.split("\t");
            if (parts.length < 5) {
                throw new IllegalArgumentException("Malformed manifest line: " + rawLine);
            }
            String fileName = parts[0].trim();
            long size;
            try {
                size = Long.parseLong(parts[1].trim());
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("Bad size for " + fileName);
            }

            String sha1 = null;
            String shaToken = parts[2].trim();
            // The prefix match ignores case, so "sha1:ab12" stores "AB12"; a token without the
            // prefix leaves sha1 null.
            if (shaToken.regionMatches(true, 0, "SHA1:", 0, 5)) {
                sha1 = shaToken.substring(5).trim().toUpperCase(Locale.ROOT);
            }

            int chunkId = 0;
            try {
                chunkId = Integer.parseInt(parts[3].trim());
            } catch (NumberFormatException ignored) {
                // non-numeric chunk id - keep 0
            }

            String relativeUrl = parts[4].trim();

            m.entries.add(new Entry(fileName, size, sha1, chunkId, relativeUrl));
        }

        // For example $NUM_ENTRIES=3 with only two entry lines throws here.
        if (numEntriesDeclared >= 0 && numEntriesDeclared != m.entries.size()) {
            throw new IllegalArgumentException("Manifest declares " + numEntriesDeclared
                    + " entries but has " + m.entries.size());
        }
        if (m.entries.isEmpty()) {
            throw new IllegalArgumentException("Manifest has no entries");
        }
        return m;
    }
}
