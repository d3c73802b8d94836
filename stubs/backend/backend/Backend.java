// Backend stand-in for tests and for starting the app locally: NOT the real backend.
// One in-memory server on 127.0.0.1 that answers every API path the app calls (routed by path
// only), the card-payment pages, and socket.io (engine.io v3 clients) for balance pushes.
package backend;

import io.socket.engineio.server.EngineIoServer;
import io.socket.engineio.server.EngineIoServerOptions;
import io.socket.socketio.server.SocketIoNamespace;
import io.socket.socketio.server.SocketIoServer;
import io.socket.socketio.server.SocketIoSocket;
import jakarta.servlet.MultipartConfigElement;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;

public final class Backend {
  /** Version the server calls current; a lower client version gets update_available = 1. */
  public static volatile String currentVersion = System.getProperty("backend.version.current", "1.0");
  /** Lowest version still allowed; a lower client version gets update_required = 1. */
  public static volatile String minimumVersion = System.getProperty("backend.version.min", "1.0");

  private final Server server;
  private final EngineIoServer engine;
  private final Set<SocketIoSocket> clients = ConcurrentHashMap.newKeySet();
  // Pushes leave the request thread: namespace.broadcast can deadlock against a disconnect in
  // socket.io-server 4.1.2, so events go to each socket from this one thread instead.
  private final ExecutorService pusher = Executors.newSingleThreadExecutor(r -> {
    Thread t = new Thread(r, "backend-push");
    t.setDaemon(true);
    return t;
  });
  final Store store = new Store();
  private final Api api = new Api(this);

  private Backend(int port) throws Exception {
    EngineIoServerOptions opts = EngineIoServerOptions.newFromDefault();
    opts.setPingInterval(25000);
    opts.setPingTimeout(60000);
    engine = new EngineIoServer(opts);
    SocketIoNamespace sockets = new SocketIoServer(engine).namespace("/");
    sockets.on("connection", args -> {
      SocketIoSocket c = (SocketIoSocket) args[0];
      clients.add(c);
      c.on("disconnect", x -> clients.remove(c));
    });

    server = new Server();
    ServerConnector connector = new ServerConnector(server);
    connector.setHost("127.0.0.1");
    connector.setPort(port);
    server.addConnector(connector);

    ServletContextHandler ctx = new ServletContextHandler("/");
    ServletHolder io = new ServletHolder(new HttpServlet() {
      @Override
      protected void service(HttpServletRequest rq, HttpServletResponse rs) throws IOException {
        engine.handleRequest(rq, rs);
      }
    });
    io.setAsyncSupported(true);
    ctx.addServlet(io, "/socket.io/*");

    ServletHolder apiHolder = new ServletHolder(new HttpServlet() {
      @Override
      protected void service(HttpServletRequest rq, HttpServletResponse rs) throws IOException {
        handle(rq, rs);
      }
    });
    String tmp = Files.createTempDirectory("backend-upload").toString();
    apiHolder.getRegistration().setMultipartConfig(new MultipartConfigElement(tmp, 10_000_000, 12_000_000, 1_000_000));
    ctx.addServlet(apiHolder, "/*");
    server.setHandler(ctx);
    server.start();
  }

  /** Starts a server on 127.0.0.1; port 0 takes any free port. */
  public static Backend start(int port) {
    try {
      return new Backend(port);
    } catch (Exception e) {
      throw new IllegalStateException("backend stand-in failed to start", e);
    }
  }

  public String url() {
    return "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
  }

  public void stop() {
    pusher.shutdownNow();
    try {
      engine.shutdown();
    } catch (Exception ignored) {
    }
    try {
      server.stop();
    } catch (Exception ignored) {
    }
  }

  /** For tests: the last code "sent by SMS" to this mobile (login, register or prepaid), or null. */
  public String lastSmsCode(String mobile) {
    synchronized (store) {
      return store.smsCodes.get(Store.digits(mobile));
    }
  }

  /** For tests: a bearer token for the user with this mobile, as if the user had logged in. */
  public String issueToken(String mobile) {
    synchronized (store) {
      Store.User u = store.byMobile(mobile);
      return u == null ? null : store.newToken(u);
    }
  }

  /** Pushes the user's balance on socket.io: event "wallet.<id>", payload the string {"rb":x}. */
  void pushBalance(Store.User u) {
    String event = "wallet." + u.id, payload = "{\"rb\":" + u.balance + "}";
    pusher.execute(() -> {
      for (SocketIoSocket c : clients) {
        try {
          c.send(event, payload);
        } catch (Exception e) {
          System.out.println("socket push failed: " + e);
        }
      }
    });
  }

  private void handle(HttpServletRequest rq, HttpServletResponse rs) throws IOException {
    Api.Out out;
    try {
      Req req = Req.of(rq);
      synchronized (store) {
        out = api.route(req);
      }
    } catch (Exception e) {
      e.printStackTrace();
      out = Api.fail(500, "server_error", "Something went wrong: " + e.getMessage());
    }
    System.out.println("stand-in: " + rq.getMethod() + " " + rq.getRequestURI() + " -> " + out.status());
    rs.setStatus(out.status());
    rs.setContentType(out.type());
    rs.setContentLength(out.body().length);
    rs.getOutputStream().write(out.body());
  }

  public static void main(String[] a) throws Exception {
    int port = a.length > 0 ? Integer.parseInt(a[0]) : 8089;
    Backend b = start(port);
    System.out.println("Backend stand-in listening on " + b.url());
    b.server.join();
  }
}
