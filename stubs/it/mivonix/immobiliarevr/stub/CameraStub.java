/*
 * Stand-in for a 360° camera (an LG one or a RICOH one) as the app reaches it over Wi-Fi: the
 * camera's Open Spherical Camera HTTP API (/osc/commands/execute, /osc/commands/status,
 * /osc/state, picture download) and, for LG, its /settings/commands. A JDK HTTP server keeping
 * the session, options, pictures and command progress in memory; pictures and preview frames are
 * plain solid-colour JPEGs made at run time. Bluetooth LE and Wi-Fi themselves are played through
 * Robolectric's shadows by the test or run that needs them.
 *
 * Run alone: main(["LG"|"RICOH", port]); the app finds it through the system properties
 * lg.camera.host / lg.camera.port or ricoh.camera.host / ricoh.camera.port.
 */
package it.mivonix.immobiliarevr.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import it.mivonix.immobiliarevr.model.CameraType;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public class CameraStub {

    private static final String BOUNDARY = "---osclivepreview---";

    private final CameraType type;
    private HttpServer server;
    private ExecutorService executor;
    private volatile boolean running;

    private String sessionId;
    private int sessions;
    private int commands;
    private int pictures;
    private int frames;
    private int remainingPictures = 100;
    private final JsonObject options = new JsonObject();
    /** Pictures on the camera by their path, which is both the reported file URL and the download path. */
    private final Map<String, byte[]> files = new LinkedHashMap<>();
    /** Captures by command id: the path the picture gets once the capture is done. */
    private final Map<String, String> captures = new HashMap<>();
    /** Test hook: command name → error code of its next reply. */
    private final Map<String, String> failures = new HashMap<>();
    private boolean overApMode;
    private String apSsid;
    private String apPassword;

    public CameraStub(final CameraType type) {
        this.type = type;
        options.addProperty("captureMode", "image");
    }

    /** Listens on the loopback address; port 0 takes a free one. */
    public void start(final int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        // one thread per exchange: a RICOH preview stream holds its thread for as long as it runs
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        running = true;
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        running = false;
        server.stop(0);
        executor.shutdownNow();
    }

    /** Test hook: the next execution of `command` (e.g. "camera.takePicture") answers an error with `code`. */
    public synchronized void failNext(final String command, final String code) {
        failures.put(command, code);
    }

    /** Test hook: free space, in pictures; each capture takes one. */
    public synchronized void setRemainingPictures(final int remaining) {
        remainingPictures = remaining;
    }

    /** The paths of the pictures on the camera. */
    public synchronized Set<String> files() {
        return new TreeSet<>(files.keySet());
    }

    /** LG: the Wi-Fi network the camera was told to join by `_setAPInfo`, decoded; null before. */
    public synchronized String apSsid() {
        return apSsid;
    }

    public synchronized String apPassword() {
        return apPassword;
    }

    private void handle(final HttpExchange exchange) throws IOException {
        final String path = exchange.getRequestURI().getPath();

        try {
            if (path.equals("/osc/commands/execute")) {
                final JsonObject command = body(exchange);
                final String name = command.get("name").getAsString();

                if (name.equals("camera._getLivePreview") && failure(name) == null && hasSession(command)) {
                    stream(exchange);
                } else if (name.equals("camera.getLivePreview") && failure(name) == null && hasSession(command)) {
                    send(exchange, 200, "image/jpeg", jpeg(frameColor()));
                } else {
                    json(exchange, execute(name, parameters(command)));
                }
            } else if (path.equals("/osc/commands/status")) {
                json(exchange, status(body(exchange).get("id").getAsString()));
            } else if (path.equals("/osc/state")) {
                json(exchange, state());
            } else if (path.equals("/settings/commands") && type == CameraType.LG) {
                final JsonObject command = body(exchange);
                json(exchange, settings(command.get("name").getAsString(), parameters(command)));
            } else {
                final byte[] file = file(path);

                if (file != null) {
                    send(exchange, 200, "image/jpeg", file);
                } else {
                    send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                }
            }
        } finally {
            exchange.close();
        }
    }

    private synchronized JsonObject execute(final String name, final JsonObject parameters) throws IOException {
        final String code = failure(name);

        if (code != null) {
            failures.remove(name);
            return error(name, code, "failure requested");
        }

        if (name.equals("camera.startSession")) {
            sessionId = "SID_" + String.format("%04d", ++sessions);
            final JsonObject results = new JsonObject();
            results.addProperty("sessionId", sessionId);
            // The timeout is reported but never enforced: this session id stays valid until the
            // next camera.startSession replaces it, whereas an OSC camera ends a session left idle
            // for that many seconds.
            results.addProperty("timeout", 180);
            return done(name, results);
        }

        if (!sessionId(parameters).equals(sessionId)) {
            return error(name, "invalidSessionId", "no such session");
        }

        switch (name) {
            case "camera.setOptions": {
                final JsonObject set = parameters.getAsJsonObject("options");

                for (Map.Entry<String, JsonElement> option : set.entrySet()) {
                    // Any option name and value is stored as sent, unchecked, where an OSC camera
                    // answers invalidParameterName or invalidParameterValue for options it does
                    // not support.
                    options.add(option.getKey(), option.getValue());
                }

                return done(name, null);
            }

            case "camera.getOptions": {
                final JsonObject got = new JsonObject();

                // A name the stub never stored is left out of the answer without an error, where
                // an OSC camera rejects an unsupported option name.
                for (JsonElement optionName : parameters.getAsJsonArray("optionNames")) {
                    final String key = optionName.getAsString();

                    if (key.equals("remainingPictures")) {
                        got.addProperty(key, remainingPictures);
                    } else if (options.has(key)) {
                        got.add(key, options.get(key));
                    }
                }

                final JsonObject results = new JsonObject();
                results.add("options", got);
                return done(name, results);
            }

            case "camera.takePicture": {
                if (remainingPictures <= 0) {
                    return error(name, "serverError", "no space left");
                }

                remainingPictures--;
                // The shot is only queued here, with a fixed completion of 0.5; it becomes a
                // picture at the first status query, however soon that comes, while a real camera
                // stays inProgress until the image is written.
                final String id = String.valueOf(++commands);
                ++pictures;
                captures.put(id, type == CameraType.LG
                        ? String.format("/files/DCIM/100LGCAM/360_%04d.JPG", pictures)
                        : String.format("/files/100RICOH/R%07d.JPG", pictures));
                final JsonObject reply = new JsonObject();
                reply.addProperty("name", name);
                reply.addProperty("state", "inProgress");
                reply.addProperty("id", id);
                final JsonObject progress = new JsonObject();
                progress.addProperty("completion", 0.5);
                reply.add("progress", progress);
                return reply;
            }

            case "camera.delete": {
                final JsonArray fileUrls = parameters.getAsJsonArray("fileUrls");

                for (JsonElement fileUrl : fileUrls) {
                    if (!files.containsKey(fileUrl.getAsString())) {
                        return error(name, "invalidParameterValue", "no such file: " + fileUrl.getAsString());
                    }
                }

                for (JsonElement fileUrl : fileUrls) {
                    files.remove(fileUrl.getAsString());
                    remainingPictures++;
                }

                return done(name, null);
            }

            // Every other OSC command, camera.closeSession and the file listing commands among
            // them, answers unknownCommand here.
            default:
                return error(name, "unknownCommand", "unknown command " + name);
        }
    }

    /** A capture is done at its first status query: the picture is stored and its path reported. */
    private synchronized JsonObject status(final String id) throws IOException {
        final String path = captures.remove(id);

        if (path == null) {
            return error("camera.takePicture", "invalidParameterValue", "no such command: " + id);
        }

        files.put(path, jpeg(new Color(Color.HSBtoRGB(pictures / 7f, 0.5f, 0.9f))));
        final JsonObject results = new JsonObject();
        results.addProperty(type == CameraType.LG ? "fileUrl" : "fileUri", path);
        final JsonObject reply = done("camera.takePicture", results);
        reply.addProperty("id", id);
        return reply;
    }

    private synchronized JsonObject state() {
        final JsonObject state = new JsonObject();
        state.addProperty("sessionId", sessionId);
        // Battery level is always full and storageChanged always false, unlike a real camera,
        // which reports its charge and card changes.
        state.addProperty("batteryLevel", 1.0);
        state.addProperty("storageChanged", false);
        final JsonObject reply = new JsonObject();
        reply.addProperty("fingerprint", "FIG_" + sessions + "_" + files.size() + "_" + remainingPictures);
        reply.add("state", state);
        return reply;
    }

    private synchronized JsonObject settings(final String name, final JsonObject parameters) {
        switch (name) {
            case "_setOverAPMode":
                overApMode = parameters.get("mode").getAsBoolean();
                return done(name, null);

            case "_setAPInfo":
                if (!overApMode) {
                    return error(name, "disabledCommand", "over-AP mode is off");
                }

                apSsid = decode(parameters.get("ssid").getAsString());
                apPassword = decode(parameters.get("password").getAsString());
                return done(name, null);

            default:
                return error(name, "unknownCommand", "unknown command " + name);
        }
    }

    /** RICOH live preview: one multipart part per frame until the app closes the stream or the stub stops. */
    private void stream(final HttpExchange exchange) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "multipart/x-mixed-replace; boundary=\"" + BOUNDARY + "\"");
        exchange.sendResponseHeaders(200, 0);
        final OutputStream out = exchange.getResponseBody();

        // Each part is a solid-colour image made on the spot, about ten a second because of the
        // 100 ms sleep, in place of the lens view a real camera streams.
        while (running) {
            final byte[] frame = jpeg(frameColor());
            out.write(("--" + BOUNDARY + "\r\nContent-Type: image/jpeg\r\nContent-Length: " + frame.length
                    + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            out.write(frame);
            out.write("\r\n".getBytes(StandardCharsets.US_ASCII));
            out.flush();

            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private synchronized String failure(final String name) {
        return failures.get(name);
    }

    private synchronized boolean hasSession(final JsonObject command) {
        return sessionId(parameters(command)).equals(sessionId);
    }

    private synchronized byte[] file(final String path) {
        return files.get(path);
    }

    private synchronized Color frameColor() {
        return new Color(Color.HSBtoRGB(++frames / 20f, 0.3f, 0.8f));
    }

    private static String sessionId(final JsonObject parameters) {
        final JsonElement id = parameters.get("sessionId");
        return id == null || id.isJsonNull() ? "" : id.getAsString();
    }

    private static JsonObject parameters(final JsonObject command) {
        final JsonObject parameters = command.getAsJsonObject("parameters");
        return parameters != null ? parameters : new JsonObject();
    }

    private static String decode(final String base64) {
        return new String(Base64.getMimeDecoder().decode(base64), StandardCharsets.UTF_8);
    }

    private static JsonObject done(final String name, final JsonObject results) {
        final JsonObject reply = new JsonObject();
        reply.addProperty("name", name);
        reply.addProperty("state", "done");

        if (results != null) {
            reply.add("results", results);
        }

        return reply;
    }

    private static JsonObject error(final String name, final String code, final String message) {
        final JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("message", message);
        final JsonObject reply = new JsonObject();
        reply.addProperty("name", name);
        reply.addProperty("state", "error");
        reply.add("error", error);
        return reply;
    }

    private static JsonObject body(final HttpExchange exchange) throws IOException {
        return JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8))
                .getAsJsonObject();
    }

    private static void json(final HttpExchange exchange, final JsonObject reply) throws IOException {
        // Every error goes out with status 400, whereas the OSC API pairs some error codes with
        // other statuses such as 403 or 503.
        send(exchange, reply.has("error") ? 400 : 200, "application/json; charset=utf-8",
                reply.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(final HttpExchange exchange, final int code, final String contentType,
                             final byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(code, body.length);
        exchange.getResponseBody().write(body);
    }

    /** A 2:1 equirectangular-shaped picture of one colour. */
    private static byte[] jpeg(final Color color) throws IOException {
        final BufferedImage image = new BufferedImage(64, 32, BufferedImage.TYPE_INT_RGB);
        final Graphics2D graphics = image.createGraphics();
        graphics.setColor(color);
        graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
        graphics.dispose();
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    public static void main(final String[] args) throws IOException {
        final CameraStub camera = new CameraStub(CameraType.valueOf(args.length > 0 ? args[0] : "LG"));
        camera.start(args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println(camera.type + " camera stand-in on http://127.0.0.1:" + camera.port());
    }
}
