/*
 * Stand-in for the network hosts that the app's track data names (http://localhost:8089/...): a
 * podcast host (audio files and their RSS 2.0 feed) and a SHOUTcast v1 radio server (a live
 * stream and its /7.html status page). Everything it serves comes from the audio files of one
 * folder, stubs/server/audio by default.
 */
package nl.welnofen.singers.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Serves, on the loopback address:
 * <ul>
 * <li>{@code /audio/NAME}: the audio files of the folder, with their audio/* type;</li>
 * <li>{@code /feed.xml}: an RSS 2.0 feed with one item per audio file;</li>
 * <li>{@code /live}: a live stream that plays the folder's WAV files in turn, in real time, for
 * as long as the client stays connected (one WAV header, then the samples);</li>
 * <li>{@code /7.html}: the SHOUTcast v1 status of that stream, one HTML-wrapped CSV line
 * currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle;</li>
 * </ul>
 * Settings: port (8089; 0 takes a free port), folder and the maximum of stream listeners, as
 * system properties standin.port, standin.folder and standin.maxListeners for {@link #main}.
 */
public final class StandInServer {
    public static final int DEFAULT_PORT = 8089;
    public static final String DEFAULT_FOLDER = "stubs/server/audio";
    public static final int DEFAULT_MAX_LISTENERS = 32;

    private final int port;
    private final File folder;
    private final int maxListeners;
    private HttpServer server;
    private ExecutorService executor;
    private Station station;
    /** One entry per open stream connection: the client's address. */
    private final List<InetAddress> listeners = new ArrayList<InetAddress>();
    private int peakListeners;

    public StandInServer(final int port, final File folder, final int maxListeners) {
        this.port = port;
        this.folder = folder;
        this.maxListeners = maxListeners;
    }

    public static void main(final String[] args) throws IOException {
        final StandInServer standIn = new StandInServer(Integer.getInteger("standin.port", DEFAULT_PORT),
                new File(System.getProperty("standin.folder", DEFAULT_FOLDER)),
                Integer.getInteger("standin.maxListeners", DEFAULT_MAX_LISTENERS));
        standIn.start();
        System.out.println("Stand-in server at " + standIn.getBaseUrl() + "/ serving " + standIn.folder);
    }

    public synchronized void start() throws IOException {
        station = Station.of(audioFiles());
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        // Streams last as long as their clients, so every exchange gets its own thread.
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/audio/", this::serveFile);
        server.createContext("/feed.xml", this::serveFeed);
        server.createContext("/live", this::serveStream);
        server.createContext("/7.html", this::serveStatus);
        server.start();
    }

    public synchronized void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** http://localhost:PORT, with the port actually bound. */
    public String getBaseUrl() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    private List<File> audioFiles() {
        final List<File> files = new ArrayList<File>();
        final File[] all = folder.listFiles();
        if (all != null) {
            Arrays.sort(all);
            for (final File file : all) {
                if (file.isFile() && contentType(file).startsWith("audio/")) {
                    files.add(file);
                }
            }
        }
        return files;
    }

    private static String contentType(final File file) {
        final String type = URLConnection.guessContentTypeFromName(file.getName());
        return type != null ? type : "application/octet-stream";
    }

    private void serveFile(final HttpExchange exchange) throws IOException {
        final String name = exchange.getRequestURI().getPath().substring("/audio/".length());
        for (final File file : audioFiles()) {
            if (file.getName().equals(name)) {
                send(exchange, 200, contentType(file), Files.readAllBytes(file.toPath()));
                return;
            }
        }
        send(exchange, 404, "text/plain", ("No file " + name).getBytes(StandardCharsets.UTF_8));
    }

    private void serveFeed(final HttpExchange exchange) throws IOException {
        final String base = baseUrlOf(exchange);
        final StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
                .append("<rss version=\"2.0\"><channel>\n<title>Stand-in podcast</title>\n<link>")
                .append(base).append("/</link>\n<description>The audio files of the stand-in server</description>\n");
        for (final File file : audioFiles()) {
            final String url = base + "/audio/" + file.getName();
            xml.append("<item><title>").append(escape(file.getName().replaceFirst("\\.[^.]*$", "")))
                    .append("</title><description>").append(escape(Station.describe(file)))
                    .append("</description><enclosure url=\"").append(escape(url))
                    .append("\" length=\"").append(file.length()).append("\" type=\"")
                    .append(contentType(file)).append("\"/><guid>").append(escape(url))
                    .append("</guid></item>\n");
        }
        xml.append("</channel></rss>\n");
        send(exchange, 200, "application/rss+xml; charset=UTF-8", xml.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void serveStatus(final HttpExchange exchange) throws IOException {
        final String line;
        synchronized (this) {
            // streamstatus is 1 whenever the folder gave a playable WAV, since no source ever
            // connects here, while a SHOUTcast v1 server reports 1 only while a source is feeding
            // it. The bitrate comes from the WAV byte rate, so 8000 bytes/s gives 64.
            line = listeners.size() + "," + (station != null ? 1 : 0) + "," + peakListeners + ","
                    + maxListeners + "," + new HashSet<InetAddress>(listeners).size() + ","
                    + (station != null ? station.bitrate() : 0) + ","
                    + (station != null ? station.songTitle() : "");
        }
        send(exchange, 200, "text/html; charset=UTF-8", ("<html><head><meta http-equiv=\"Pragma\" "
                + "content=\"no-cache\"></head><body>" + line + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }

    private void serveStream(final HttpExchange exchange) throws IOException {
        final InetAddress address = exchange.getRemoteAddress().getAddress();
        final Station playing;
        final boolean admitted;
        synchronized (this) {
            playing = station;
            admitted = playing != null && listeners.size() < maxListeners;
            if (admitted) {
                listeners.add(address);
                peakListeners = Math.max(peakListeners, listeners.size());
            }
        }
        if (playing == null) {
            send(exchange, 404, "text/plain", "Nothing to stream".getBytes(StandardCharsets.UTF_8));
            return;
        }
        if (!admitted) {
            send(exchange, 503, "text/plain", "Server full".getBytes(StandardCharsets.UTF_8));
            return;
        }
        try {
            // The reply is a plain HTTP 200 carrying PCM WAV, without the ICY 200 OK status line
            // or icy- headers of a SHOUTcast v1 server, which streams compressed audio such as
            // MP3.
            exchange.getResponseHeaders().set("Content-Type", "audio/x-wav");
            exchange.sendResponseHeaders(200, 0);
            final OutputStream out = exchange.getResponseBody();
            out.write(playing.streamHeader());
            // A tenth of a second at a time, from where the station is now.
            final byte[] chunk = new byte[playing.tenthOfSecond()];
            long position = playing.position();
            while (true) {
                for (int i = 0; i < chunk.length; i++) {
                    chunk[i] = playing.samples[(int) ((position + i) % playing.samples.length)];
                }
                position += chunk.length;
                out.write(chunk);
                out.flush();
                Thread.sleep(100);
            }
        }
        catch (final IOException | InterruptedException e) {
            // The client went away or the server stops.
        }
        finally {
            synchronized (this) {
                listeners.remove(address);
            }
            exchange.close();
        }
    }

    /** The base URL as the client named it, so feed links work on any port and host name. */
    private static String baseUrlOf(final HttpExchange exchange) {
        final String host = exchange.getRequestHeaders().getFirst("Host");
        return "http://" + (host != null ? host : "localhost:" + exchange.getLocalAddress().getPort());
    }

    private static void send(final HttpExchange exchange, final int code, final String type, final byte[] body)
            throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        final boolean head = "HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(code, head ? -1 : body.length);
        if (!head) {
            exchange.getResponseBody().write(body);
        }
        exchange.close();
    }

    private static String escape(final String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /**
     * What the live stream plays: the samples of the folder's PCM WAV files that share the first
     * one's format, one after the other in a loop, on a clock that started with the server.
     */
    private static final class Station {
        final byte[] format;
        final byte[] samples;
        final String[] titles;
        final int[] starts;
        final long startNanos = System.nanoTime();

        private Station(final byte[] format, final byte[] samples, final String[] titles, final int[] starts) {
            this.format = format;
            this.samples = samples;
            this.titles = titles;
            this.starts = starts;
        }

        /** Null when no file can be streamed. */
        static Station of(final List<File> files) throws IOException {
            byte[] format = null;
            final ByteArrayOutputStream samples = new ByteArrayOutputStream();
            final List<String> titles = new ArrayList<String>();
            final List<Integer> starts = new ArrayList<Integer>();
            for (final File file : files) {
                final byte[][] wav = readWav(Files.readAllBytes(file.toPath()));
                if (wav == null || wav[1].length == 0 || (format != null && !Arrays.equals(format, wav[0]))) {
                    continue;
                }
                format = wav[0];
                titles.add(file.getName());
                starts.add(Integer.valueOf(samples.size()));
                samples.write(wav[1]);
            }
            if (format == null) {
                return null;
            }
            final int[] startArray = new int[starts.size()];
            for (int i = 0; i < startArray.length; i++) {
                startArray[i] = starts.get(i).intValue();
            }
            return new Station(format, samples.toByteArray(), titles.toArray(new String[0]), startArray);
        }

        /** {fmt chunk (16 bytes), data chunk} of a PCM WAV file, or null. */
        static byte[][] readWav(final byte[] file) {
            final ByteBuffer buffer = ByteBuffer.wrap(file).order(ByteOrder.LITTLE_ENDIAN);
            if (file.length < 12 || buffer.getInt(0) != 0x46464952 || buffer.getInt(8) != 0x45564157) {
                return null;
            }
            byte[] format = null;
            for (int at = 12; at + 8 <= file.length; ) {
                final int id = buffer.getInt(at);
                final int size = Math.min(buffer.getInt(at + 4), file.length - at - 8);
                if (size < 0) {
                    return null;
                }
                if (id == 0x20746d66 && size >= 16 && buffer.getShort(at + 8) == 1) {
                    format = Arrays.copyOfRange(file, at + 8, at + 24);
                }
                else if (id == 0x61746164 && format != null) {
                    return new byte[][] {format, Arrays.copyOfRange(file, at + 8, at + 8 + size)};
                }
                at += 8 + size + (size & 1);
            }
            return null;
        }

        /** Length, rate and layout of a file, for the feed; empty for what is not PCM WAV. */
        static String describe(final File file) throws IOException {
            final byte[][] wav = readWav(Files.readAllBytes(file.toPath()));
            if (wav == null) {
                return "";
            }
            final ByteBuffer format = ByteBuffer.wrap(wav[0]).order(ByteOrder.LITTLE_ENDIAN);
            return String.format(Locale.ROOT, "%.1f s, %d Hz, %d channel(s), %d-bit PCM",
                    wav[1].length / (double) format.getInt(8), format.getInt(4), format.getShort(2),
                    format.getShort(14));
        }

        int byteRate() {
            return ByteBuffer.wrap(format).order(ByteOrder.LITTLE_ENDIAN).getInt(8);
        }

        int blockAlign() {
            return Math.max(1, ByteBuffer.wrap(format).order(ByteOrder.LITTLE_ENDIAN).getShort(12));
        }

        /** In kbit/s, as SHOUTcast reports it. */
        int bitrate() {
            return byteRate() * 8 / 1000;
        }

        int tenthOfSecond() {
            return Math.max(1, byteRate() / 10 / blockAlign()) * blockAlign();
        }

        /** Where the station's clock is now, in bytes of the sample loop. */
        long position() {
            final long bytes = (System.nanoTime() - startNanos) / 1000000L * byteRate() / 1000L;
            return bytes % samples.length / blockAlign() * blockAlign();
        }

        /** The file the station is playing now. */
        String songTitle() {
            final long position = position();
            int index = 0;
            while (index + 1 < starts.length && starts[index + 1] <= position) {
                index++;
            }
            return titles[index];
        }

        /** A WAV header whose sizes say "as long as it lasts". */
        byte[] streamHeader() {
            final ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
            // Both size fields are written as -1, that is 0xFFFFFFFF, because the stream has no
            // end, unlike a WAV file, whose header gives its real sizes.
            header.putInt(0x46464952).putInt(-1).putInt(0x45564157).putInt(0x20746d66).putInt(16).put(format)
                    .putInt(0x61746164).putInt(-1);
            return header.array();
        }
    }
}
