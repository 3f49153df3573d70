/*
 * Stand-in for the servers the app talks to, which can't be had here (the app's REST API host,
 * the player's web services): one small HTTP server on the loopback address, on a free port
 * unless one is given. Each area of endpoints is one class (an Area) that registers its paths
 * here; each answer is computed from the request and the data under stubs/server/data.
 *
 * In a test:   StubServer server = StubServer.start(0); APIConstants.BASE_URL = server.url(); ... server.stop();
 * On its own:  mvn -q exec:java -Dexec.classpathScope=test -Dexec.mainClass=stubserver.StubServer [-Dexec.args=PORT]
 */
package stubserver;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The local stand-in server: routes each request to the handler an area registered for its path.
 */
public final class StubServer {

    /** One area of endpoints (one class each): registers its paths with {@link #handle}. */
    public interface Area {
        void register(StubServer server) throws IOException;
    }

    /** Answers one request. An exception thrown here is answered with status 500. */
    public interface Handler {
        void handle(Http http) throws Exception;
    }

    private final HttpServer server;
    private final ExecutorService executor;
    private final File dataDir;
    private final Map<String, Handler> handlers = new ConcurrentHashMap<>();

    private StubServer(int port, File dataDir) throws IOException {
        this.dataDir = dataDir;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stubserver");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", exchange -> {
            Http http = new Http(exchange);
            try {
                Handler handler = find(http.path());
                if (handler == null) {
                    http.status(404);
                } else {
                    handler.handle(http);
                }
            } catch (Exception e) {
                e.printStackTrace();
                http.status(500);
            } finally {
                exchange.close();
            }
        });
    }

    /**
     * Starts the server with every area registered.
     *
     * @param port the port, or 0 for a free one
     */
    public static StubServer start(int port) throws IOException {
        StubServer stub = new StubServer(port, new File(System.getProperty("stubserver.data", "stubs/server/data")));
        // The areas of endpoints: one line each.
        stub.add(new AppApi());
        stub.add(new PlayerLog());
        stub.add(new MediaFiles());
        stub.add(new OfflineKeys());
        stub.add(new PlayerPortal());
        stub.add(new AdServer());
        stub.add(new DrmServer());
        stub.server.start();
        return stub;
    }

    private void add(Area area) throws IOException {
        area.register(this);
    }

    /**
     * Registers a handler for one path, or for every path under it when the path ends with "/".
     */
    public void handle(String path, Handler handler) {
        handlers.put(path, handler);
    }

    private Handler find(String path) {
        Handler handler = handlers.get(path);
        // The longest registered folder ("/x/") that holds the path.
        for (int i = path.lastIndexOf('/'); handler == null && i >= 0; i = path.lastIndexOf('/', i - 1)) {
            handler = handlers.get(path.substring(0, i + 1));
        }
        return handler;
    }

    /** The file or folder of the data with this name (relative to stubs/server/data). */
    public File data(String name) {
        return new File(dataDir, name);
    }

    /** The base URL of this server, e.g. "http://127.0.0.1:40123". */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        StubServer stub = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("stub server at " + stub.url());
    }
}
