/*
 * Stand-in for the weather bureau's web site, which these machines cannot reach. An HTTPS server on
 * 127.0.0.1:443; the JVM's hosts file (stubs/hosts) points the bureau's host name here and the
 * build's trust store trusts its certificate. Every answer is computed from the request: the loop
 * page of a radar it has (stubs/radars.csv, or the radars a test gives) with the last six 6-minute
 * frames before now, a loop page with no frames for any other area, and 512x512 PNG layers,
 * observations and frames (an echo that moves with the frame's time). Anything else is 404.
 */
package stubsite;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * handle strips any query string, collapses repeated slashes, records the path and tries the
 * loop-page, layer and frame patterns in that order: loop pages are built from _radars and the
 * current time, layers and frames are drawn as 512x512 ARGB images and PNG-encoded, and a path
 * matching none gets 404 with no body.
 */
public class RadarSiteServer {
    static final Pattern LOOP_PAGE = Pattern.compile("/products/IDR(\\w\\w)(\\w)\\.loop\\.shtml");
    static final Pattern LAYER = Pattern.compile(
            "/products/radar_transparencies/IDR(\\w\\w)(\\w)\\.(background|locations|range|topography|observations)\\.png");
    static final Pattern FRAME = Pattern.compile("/radar/IDR(\\w\\w)(\\w)\\.T\\.(\\d{12})\\.png");
    static final long SLOT_MS = 6 * 60 * 1000;

    /** Area number to {latitude, longitude}. */
    final Map<String, double[]> _radars;
    /** Paths asked for, in order. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    HttpsServer _server;
    ExecutorService _executor;

    public RadarSiteServer(Map<String, double[]> radars) {
        _radars = radars;
    }

    /** Reads "area,latitude,longitude" lines; '#' starts a comment line. */
    public static RadarSiteServer fromFile(String path) throws IOException {
        Map<String, double[]> radars = new LinkedHashMap<String, double[]>();
        for (String line : Files.readAllLines(Paths.get(path))) {
            String[] p = line.trim().split(",");
            if (p.length == 3 && !p[0].startsWith("#"))
                radars.put(p[0], new double[]{Double.parseDouble(p[1]), Double.parseDouble(p[2])});
        }
        return new RadarSiteServer(radars);
    }

    /** The radars of the file named by the stub.radars system property. */
    public static RadarSiteServer withDefaultRadars() throws IOException {
        return fromFile(System.getProperty("stub.radars", "stubs/radars.csv"));
    }

    public RadarSiteServer start() throws Exception {
        char[] password = System.getProperty("stub.storePassword", "changeit").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("stub.keyStore", "target/stub-keystore.p12"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);

        _server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        _server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        _executor = Executors.newCachedThreadPool();
        _server.setExecutor(_executor);
        _server.createContext("/", this::handle);
        _server.start();
        return this;
    }

    public void stop() {
        if (_server != null)
            _server.stop(0);
        if (_executor != null)
            _executor.shutdownNow();
        _server = null;
    }

    void handle(HttpExchange exchange) throws IOException {
        // The app writes the host and a path that starts with '/' together, giving "//", which a
        // URI would read as a host name: the raw request target is used.
        String path = exchange.getRequestURI().toString().split("\\?")[0].replaceAll("/{2,}", "/");
        requests.add(path);
        byte[] body = null;
        String type = "image/png";
        Matcher m;
        if ((m = LOOP_PAGE.matcher(path)).matches()) {
            body = loopPage(m.group(1), m.group(2), new Date()).getBytes(StandardCharsets.UTF_8);
            type = "text/html";
        } else if ((m = LAYER.matcher(path)).matches()) {
            body = png(layer(m.group(3), rangeKm(m.group(2))));
        } else if ((m = FRAME.matcher(path)).matches()) {
            body = png(frame(m.group(3)));
        }
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    static int rangeKm(String range) {
        switch (range) {
            case "4": return 64;
            case "3": return 128;
            case "2": return 256;
            case "1": return 512;
            default: return 128;
        }
    }

    static SimpleDateFormat utcMinutes() {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmm");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    String loopPage(String area, String range, Date now) {
        StringBuilder page = new StringBuilder("<html><head><title>IDR" + area + range + " Radar Loop</title></head><body>\n");
        double[] radar = _radars.get(area);
        if (radar == null)
            return page.append("<p>This radar is temporarily unavailable.</p></body></html>\n").toString();
        String id = "IDR" + area + range;
        page.append("<script type=\"text/javascript\">\n")
                .append("Km = ").append(rangeKm(range)).append(";\n")
                .append("lat = \"").append(radar[0]).append("\";\n")
                .append("lon = \"").append(radar[1]).append("\";\n")
                .append("obsImg[0] = \"/products/radar_transparencies/").append(id).append(".observations.png\";\n");
        long lastSlot = now.getTime() / SLOT_MS * SLOT_MS;
        SimpleDateFormat format = utcMinutes();
        for (int i = 0; i < 6; i++) {
            Date time = new Date(lastSlot - (5 - i) * SLOT_MS);
            page.append("theImageNames[").append(i).append("] = \"/radar/").append(id)
                    .append(".T.").append(format.format(time)).append(".png\";\n");
        }
        return page.append("</script></body></html>\n").toString();
    }

    static Graphics2D graphics(BufferedImage image) {
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        return g;
    }

    static BufferedImage layer(String name, int km) {
        BufferedImage image = new BufferedImage(512, 512, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = graphics(image);
        switch (name) {
            case "background":
                g.setColor(new Color(0xE6DDC4));
                g.fillRect(0, 0, 512, 512);
                g.setColor(new Color(0xA9CBE8));
                g.fillRect(352, 0, 160, 512);
                break;
            case "topography":
                g.setColor(new Color(150, 110, 70, 90));
                g.fillOval(60, 300, 220, 120);
                g.fillOval(120, 60, 160, 200);
                break;
            case "range":
                // Rings every quarter of the range, about the radar at the centre.
                g.setColor(new Color(90, 90, 90, 200));
                g.setStroke(new BasicStroke(km > 256 ? 1f : 2f));
                for (int r = 64; r <= 256; r += 64)
                    g.drawOval(256 - r, 256 - r, 2 * r, 2 * r);
                break;
            case "locations":
                g.setColor(Color.BLACK);
                int[][] towns = {{256, 256}, {300, 220}, {200, 330}, {330, 400}, {150, 150}};
                for (int[] t : towns)
                    g.fillOval(t[0] - 4, t[1] - 4, 8, 8);
                break;
            default: // observations
                g.setColor(new Color(20, 20, 120, 220));
                for (int i = 0; i < 6; i++)
                    g.fillRect(60 + i * 70, 90 + (i * 97) % 300, 10, 10);
                break;
        }
        g.dispose();
        return image;
    }

    /** An echo whose place follows the frame's time, so frames in a loop differ. */
    static BufferedImage frame(String time) {
        BufferedImage image = new BufferedImage(512, 512, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = graphics(image);
        int minutes = Integer.parseInt(time.substring(8, 10)) * 60 + Integer.parseInt(time.substring(10, 12));
        int x = 96 + (minutes * 8) % 320;
        int y = 160 + (minutes * 3) % 160;
        g.setColor(new Color(40, 120, 255, 200));
        g.fillOval(x - 60, y - 40, 120, 80);
        g.setColor(new Color(255, 210, 0, 220));
        g.fillOval(x - 20, y - 14, 40, 28);
        g.dispose();
        return image;
    }

    static byte[] png(BufferedImage image) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        return bytes.toByteArray();
    }
}
