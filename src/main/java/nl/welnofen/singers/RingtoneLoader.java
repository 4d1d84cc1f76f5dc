/*
 * Fetches a stream server's status page on a worker thread and turns its line into TrackMetadata,
 * delivered on the main thread. doInBackground leaves the URL and any error code in fields that
 * onPostExecute reads once the work is done. Every path returns metadata, empty on failure, so the
 * listener is always given onLoaded.
 */
package nl.welnofen.singers;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Reads the status of a live stream in the background: the SHOUTcast v1 page /7.html on the
 * stream's own host and port, one line of comma-separated values wrapped in HTML,
 * currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle.
 * Reports to its TrackLoadListener unless cancelled; on a failure the listener first gets
 * onError(url, code) and then the empty metadata, so the dialog still closes.
 */
public final class RingtoneLoader extends AsyncTask<String, Void, TrackMetadata> implements Cancellable {
    /** The status page could not be read: a bad URL, no answer, an HTTP error or a broken read. */
    public static final int ERROR_UNREADABLE = -1;
    /** The status page was read but holds no status line. */
    public static final int ERROR_UNPARSABLE = -3;

    private static final int TIMEOUT_MILLIS = 15000;

    private TrackLoadListener listener;
    private String url;
    /**
     * Zero until doInBackground sets one of the ERROR_ codes; onPostExecute calls onError only
     * when it is non-zero.
     */
    private int error;

    public RingtoneLoader(final TrackLoadListener listener) {
        this.listener = listener;
    }

    @Override
    protected final TrackMetadata doInBackground(final String... urls) {
        // Only the first URL is used, and its protocol, host and port choose the server.
        url = urls[0];
        final String page;
        try {
            page = readStatusPage(url);
        }
        catch (final IOException | IllegalArgumentException e) {
            e.printStackTrace();
            error = ERROR_UNREADABLE;
            return TrackMetadata.empty();
        }
        // The values are the text of the page's body, without its tags.
        final String line = page.replaceAll("(?is)^.*<body[^>]*>|</body>.*$", "").replaceAll("<[^>]*>", "").trim();
        // The limit of 7 keeps commas inside the song title: "5,1,12,100,9,128,A, B" splits into
        // six numbers and "A, B".
        final String[] values = line.split(",", 7);
        try {
            // Fewer than seven fields, or a non-integer among the first six, falls through to
            // ERROR_UNPARSABLE.
            if (values.length == 7) {
                // The arguments reorder the fields: the song title, four nulls, the whole line,
                // then streamstatus [1], currentlisteners [0], uniquelisteners [4], peaklisteners
                // [2], maxlisteners [3] and bitrate [5].
                return new TrackMetadata(values[6], null, null, null, null, line, Integer.parseInt(values[1].trim()),
                        Integer.parseInt(values[0].trim()), Integer.parseInt(values[4].trim()),
                        Integer.parseInt(values[2].trim()), Integer.parseInt(values[3].trim()),
                        Integer.parseInt(values[5].trim()));
            }
        }
        catch (final NumberFormatException e) {
            e.printStackTrace();
        }
        error = ERROR_UNPARSABLE;
        return TrackMetadata.empty();
    }

    private static String readStatusPage(final String streamUrl) throws IOException {
        final URL stream = new URL(streamUrl);
        // Only the protocol, host and port of the stream URL are kept. When the URL has no port,
        // getPort gives -1 and URL uses the protocol's default port.
        final HttpURLConnection http = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(),
                stream.getPort(), "/7.html").openConnection();
        try {
            http.setConnectTimeout(TIMEOUT_MILLIS);
            http.setReadTimeout(TIMEOUT_MILLIS);
            // SHOUTcast v1 servers send the page only to browsers, and the stream to others.
            http.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (http.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("Status page of " + streamUrl + " answered " + http.getResponseCode());
            }
            final InputStream in = http.getInputStream();
            try {
                final ByteArrayOutputStream page = new ByteArrayOutputStream();
                final byte[] buffer = new byte[4096];
                // read returns -1 at the end of the stream, which ends the loop; a count of zero
                // just reads again.
                for (int count = in.read(buffer); count >= 0; count = in.read(buffer)) {
                    page.write(buffer, 0, count);
                }
                return new String(page.toByteArray(), StandardCharsets.UTF_8);
            }
            finally {
                in.close();
            }
        }
        finally {
            // Runs after an HTTP error too, so the connection is always released.
            http.disconnect();
        }
    }

    @Override
    protected final void onCancelled() {
        // Clearing the listener on cancel keeps later results from reaching it.
        this.listener = null;
    }

    @Override
    protected final void onPostExecute(final TrackMetadata metadata) {
        if (!this.isCancelled() && this.listener != null) {
            if (error != 0) {
                this.listener.onError(url, error);
            }
            this.listener.onLoaded(metadata);
        }
    }
}
