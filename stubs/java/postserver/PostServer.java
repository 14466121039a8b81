/*
 * Stand-in for Instagram's post pages and media, a hosted service that is not reachable here.
 * Serves posts from a folder on loopback: <folder>/<postId>/ holds *.jpg images, *.mp4 videos and an
 * optional caption.txt. GET /p/<postId> answers a page with the description, og:image and og:video
 * meta tags and a display_url / video_url list, GET /p/<postId>/media the first image, and
 * GET /media/<postId>/<file> a media file. Point the UrlStringStart setting at <base>/p/.
 * Plain JDK (com.sun.net.httpserver), no Android classes.
 */
package postserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class PostServer {

    private final File folder;
    private HttpServer server;
    private ExecutorService executor;

    public PostServer(File folder) {
        this.folder = folder;
    }

    public void start() throws IOException {
        start(0);
    }

    public synchronized void start(int port) throws IOException {
        if (server != null) {
            throw new IllegalStateException("Already started at " + getBaseUrl());
        }
        HttpServer httpServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        httpServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    serve(exchange);
                } finally {
                    exchange.close();
                }
            }
        });
        executor = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, "post-server");
                thread.setDaemon(true);
                return thread;
            }
        });
        httpServer.setExecutor(executor);
        httpServer.start();
        server = httpServer;
    }

    public synchronized int getPort() {
        if (server == null) {
            throw new IllegalStateException("Not started");
        }
        return server.getAddress().getPort();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    /** Arguments: folder [port]. */
    public static void main(String[] args) throws Exception {
        if (args.length < 1 || args.length > 2) {
            System.err.println("usage: PostServer <folder> [port]");
            System.exit(2);
        }
        PostServer postServer = new PostServer(new File(args[0]));
        postServer.start(args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println("Serving posts from " + args[0] + " at " + postServer.getBaseUrl());
        System.out.println("UrlStringStart = " + postServer.getBaseUrl() + "/p/");
        Thread.currentThread().join();
    }

    private void serve(HttpExchange exchange) throws IOException {
        boolean head = "HEAD".equals(exchange.getRequestMethod());
        if (!head && !"GET".equals(exchange.getRequestMethod())) {
            send(exchange, 405, "text/plain", "Method not allowed\n".getBytes(StandardCharsets.UTF_8), false);
            return;
        }
        List<String> parts = new ArrayList<>();
        for (String part : exchange.getRequestURI().getPath().split("/")) {
            if (!part.isEmpty()) {
                parts.add(part);
            }
        }
        File[] media = parts.size() >= 2 ? media(parts.get(1)) : null;
        File file = null;
        if (media != null && parts.get(0).equals("p") && parts.size() == 2) {
            String host = exchange.getRequestHeaders().getFirst("Host");
            String base = "http://" + (host != null ? host : "127.0.0.1:" + getPort());
            byte[] page = page(base, parts.get(1), media).getBytes(StandardCharsets.UTF_8);
            send(exchange, 200, "text/html; charset=utf-8", page, head);
            return;
        } else if (media != null && parts.get(0).equals("p") && parts.size() == 3 && parts.get(2).equals("media")) {
            file = first(media, ".jpg");
        } else if (media != null && parts.get(0).equals("media") && parts.size() == 3) {
            for (File candidate : media) {
                file = candidate.getName().equals(parts.get(2)) ? candidate : file;
            }
        }
        if (file == null) {
            send(exchange, 404, "text/plain", "Not found\n".getBytes(StandardCharsets.UTF_8), head);
            return;
        }
        String type = file.getName().toLowerCase(Locale.ROOT).endsWith(".mp4") ? "video/mp4" : "image/jpeg";
        send(exchange, 200, type, Files.readAllBytes(file.toPath()), head);
    }

    /** The post's media files in name order, or null when there is no such post. */
    private File[] media(String postId) {
        File dir = new File(folder, postId);
        if (postId.equals(".") || postId.equals("..") || postId.contains("\\") || !dir.isDirectory()) {
            return null;
        }
        List<File> files = new ArrayList<>();
        File[] all = dir.listFiles();
        for (File file : all != null ? all : new File[0]) {
            String name = file.getName().toLowerCase(Locale.ROOT);
            if (file.isFile() && (name.endsWith(".jpg") || name.endsWith(".mp4"))) {
                files.add(file);
            }
        }
        File[] sorted = files.toArray(new File[0]);
        Arrays.sort(sorted);
        return sorted;
    }

    private static File first(File[] media, String suffix) {
        for (File file : media) {
            if (file.getName().toLowerCase(Locale.ROOT).endsWith(suffix)) {
                return file;
            }
        }
        return null;
    }

    private String page(String base, String postId, File[] media) throws IOException {
        File captionFile = new File(new File(folder, postId), "caption.txt");
        String caption = captionFile.isFile()
                ? new String(Files.readAllBytes(captionFile.toPath()), StandardCharsets.UTF_8).trim() : "";
        String prefix = base + "/media/" + encode(postId) + "/";
        StringBuilder html = new StringBuilder("<!DOCTYPE html>\n<html>\n<head>\n");
        html.append("<title>").append(escape(postId)).append("</title>\n");
        html.append(" <meta content=\"").append(escape(caption)).append("\" name=\"description\" />\n");
        File image = first(media, ".jpg");
        if (image != null) {
            html.append("<meta property=\"og:image\" content=\"").append(prefix).append(encode(image.getName())).append("\" />\n");
        }
        File video = first(media, ".mp4");
        if (video != null) {
            html.append("<meta property=\"og:video\" content=\"").append(prefix).append(encode(video.getName())).append("\" />\n");
        }
        // Last line with quotes: the app's display_url / video_url patterns read up to the next comma.
        html.append("<script>window._sharedData = [");
        for (int i = 0; i < media.length; i++) {
            boolean isVideo = media[i].getName().toLowerCase(Locale.ROOT).endsWith(".mp4");
            html.append(i == 0 ? "" : ",").append(isVideo ? "{\"video_url\":\"" : "{\"display_url\":\"")
                    .append(prefix).append(encode(media[i].getName())).append("\"}");
        }
        return html.append("];</script>\n</head>\n<body>\n</body>\n</html>\n").toString();
    }

    /** HTML-escapes text for an attribute; line breaks become spaces so the tag stays on one line. */
    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
                .replace("'", "&#39;").replaceAll("\\s*[\\r\\n]+\\s*", " ");
    }

    /** Percent-encodes a path segment (UTF-8), keeping only unreserved characters. */
    private static String encode(String segment) {
        StringBuilder encoded = new StringBuilder();
        for (byte b : segment.getBytes(StandardCharsets.UTF_8)) {
            char c = (char) (b & 0xff);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || "-._~".indexOf(c) >= 0) {
                encoded.append(c);
            } else {
                encoded.append(String.format(Locale.ROOT, "%%%02X", b & 0xff));
            }
        }
        return encoded.toString();
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body, boolean head) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        if (head) {
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
