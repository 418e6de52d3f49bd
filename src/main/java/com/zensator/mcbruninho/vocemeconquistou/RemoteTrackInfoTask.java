package com.zensator.mcbruninho.vocemeconquistou;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

/** Reads a live stream's listener figures from its Shoutcast server's status page, 7.html. */
public class RemoteTrackInfoTask extends MetadataLoadTask<String, ListenerStats> {

    /** Receives the figures on the main thread; after onError they are null. */
    public interface Listener {
        void onResult(ListenerStats stats);

        /**
         * @param html the answer, or the failure's message
         * @param code -1 when the answer is not a status line, -2 when there is no answer, -3
         *             for an HTTP error status
         */
        void onError(String html, int code);
    }

    private final Listener listener;
    private String error;
    private int errorCode;

    public RemoteTrackInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected ListenerStats doInBackground(String... streamUrls) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(streamUrls[0]), "/7.html").openConnection();
            // Shoutcast answers the status page to browsers only.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");

            try {
                // Statuses from 400 up are read from the error stream and reported with code -3.
                boolean failed = connection.getResponseCode() >= 400;
                String html = read(failed ? connection.getErrorStream() : connection.getInputStream());

                return failed ? fail(html, -3) : parse(html);
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            // The connection or the read failed, and the message may be null.
            return fail(e.getMessage(), -2);
        }
    }

    private static String read(InputStream in) {
        // getErrorStream can give null, which reads as an empty answer.
        if (in == null) {
            return "";
        }
        // The \A delimiter matches only at the start of input, so next() returns the whole stream
        // as one token.
        Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
        String text = scanner.hasNext() ? scanner.next() : "";
        scanner.close();
        return text;
    }

    /**
     * Reads the status line: CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,
     * UNIQUELISTENERS,BITRATE,SONGTITLE inside HTML tags; the title may hold commas.
     */
    private ListenerStats parse(String html) {
        // The limit of 7 keeps commas in the title, so "3,1,9,50,7,128,Song, Live" gives the title
        // "Song, Live".
        String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);

        if (fields.length == 7) {
            try {
                ListenerStats stats = new ListenerStats(fields[6]);
                stats.currentListeners = Integer.parseInt(fields[0]);
                stats.status = Integer.parseInt(fields[1]);
                stats.peakListeners = Integer.parseInt(fields[2]);
                stats.maxListeners = Integer.parseInt(fields[3]);
                stats.uniqueListeners = Integer.parseInt(fields[4]);
                stats.bitrate = Integer.parseInt(fields[5]);
                return stats;
            } catch (NumberFormatException e) {
                // Not a status line.
            }
        }
        return fail(html, -1);
    }

    private ListenerStats fail(String text, int code) {
        error = text;
        errorCode = code;
        return null;
    }

    @Override
    protected void onPostExecute(ListenerStats stats) {
        if (stats == null) {
            // onResult still follows, with null.
            listener.onError(error, errorCode);
        }
        listener.onResult(stats);
    }
}
