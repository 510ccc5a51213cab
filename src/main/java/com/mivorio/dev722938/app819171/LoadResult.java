package com.mivorio.dev722938.app819171;

/**
 * The figures a stream server's status page (7.html) reports: "current listeners, status, peak
 * listeners, max listeners, unique listeners, bitrate, song title".
 */
public class LoadResult {
    /**
     * Shared instance whose numbers stay 0 and whose title stays empty, so callers must not change
     * its fields.
     */
    private static final LoadResult EMPTY = new LoadResult();

    public int currentListeners;
    public int status;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    private String songTitle = "";

    public static LoadResult empty() {
        return EMPTY;
    }

    /**
     * Reads the comma-separated body of a status page; the song title may itself hold commas.
     */
    static LoadResult parse(String body) {
        // Tags are stripped first. The split stops at 7 parts so commas stay inside the title:
        // "<body>12,1,30,100,9,128,A, B</body>" gives bitrate 128 and title "A, B".
        String[] parts = body.replaceAll("<[^>]*>", "").trim().split(",", 7);
        // The six numbers are required, but the title may be missing.
        if (parts.length < 6) {
            throw new IllegalArgumentException("Not a status page: " + body);
        }
        LoadResult result = new LoadResult();
        // A field that is not an integer throws NumberFormatException.
        result.currentListeners = Integer.parseInt(parts[0].trim());
        result.status = Integer.parseInt(parts[1].trim());
        result.peakListeners = Integer.parseInt(parts[2].trim());
        result.maxListeners = Integer.parseInt(parts[3].trim());
        result.uniqueListeners = Integer.parseInt(parts[4].trim());
        result.bitrate = Integer.parseInt(parts[5].trim());
        if (parts.length > 6) {
            result.songTitle = parts[6].trim();
        }
        return result;
    }

    public String getSongTitle() {
        return songTitle;
    }
}
