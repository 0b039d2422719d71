/*
 * Stand-in for the app's web service (Constants.WS_DOMAIN, the "/api/..." endpoints ApiClient
 * calls), which cannot be reached here. A small HTTP server on this machine that keeps users,
 * devices, user and session tokens, projects, shares, view points, places and uploaded files in
 * memory, seeded from webservice-seed.json beside this file, and computes every answer from that
 * state. It also serves each project's archive, background image and VR page, and user and view
 * point photos, under its own URLs. Run: java ... WebServiceStub <port>; point the app at it
 * with -Dws.domain=<printed URL>.
 */
package it.mivonix.immobiliarevr.stub;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

public class WebServiceStub {
    /** Same patterns as DateUtils.serverTimeFormat and DateUtils.expirationDateTimeFormat. */
    private static final String SERVER_TIME = "yyyy-MM-dd'T'HH:mm:ss";
    private static final String EXPIRATION_TIME = "yyyy-MM-dd'T'HH:mm:ss.SSSSSSSZ";
    private static final long SESSION_MILLIS = 60 * 60 * 1000;
    private static final String SEED = "webservice-seed.json";
    /** Endpoints answered without a session token. */
    private static final List<String> OPEN = Arrays.asList("/api/Login/User", "/api/Registration/Device",
            "/api/Login/Device", "/api/Projects/GetPublicProjects");

    // State records; field names are the JSON keys of the seed file and of the answers.
    private static class User { int UserID; String Email, Password, FirstName, LastName, PhotoURL; int RemainedProjectNr; }
    private static class Place { int PlaceID; String Name; }
    private static class Project { int ProjectID, Owner; String Name, Description, Date, AttachmentDateLastMod; boolean IsActive, IsConfirmed, IsPublic; }
    private static class ViewPoint {
        int Id, PrgProject, PrgPlace, PrgContattoCreaz, PrgContattoLastMod;
        String Name, Description, DatCreaz, DatLastMod;
        double NumHeadingAtv, NumHeadingAth;
        boolean BlnDefaultView, IsConfirmed, IsActive;
    }
    private static class Share { int ProjectID, UserID; }
    private static class Session { int userId; long expires; }
    private static class State { List<User> users; List<Place> places; List<Project> projects; List<ViewPoint> viewPoints; List<Share> shares; }

    private final Gson gson = new Gson();
    private final State data;
    private final Map<String, Integer> userTokens = new HashMap<>();
    /** DeviceUID to the user who registered it. */
    private final Map<String, Integer> devices = new HashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    /** Uploaded (and seeded) photos by the path they are served under. */
    private final Map<String, byte[]> files = new HashMap<>();
    private int uploads;
    private HttpServer server;
    private String url;

    public WebServiceStub() throws IOException {
        InputStream in = WebServiceStub.class.getResourceAsStream(SEED);
        if (in == null) in = new FileInputStream("stubs/it/mivonix/immobiliarevr/stub/" + SEED);
        try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            data = gson.fromJson(reader, State.class);
        }
        for (User u : data.users)
            if (!u.PhotoURL.isEmpty()) files.put(u.PhotoURL, png(u.UserID * 7));
        for (ViewPoint v : data.viewPoints) files.put(photoPath(v), png(v.Id * 3 + 1));
    }

    /** Starts listening on 127.0.0.1 (port 0: any free port) and returns the base URL. */
    public synchronized String start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort();
        return url;
    }

    public void stop() {
        server.stop(0);
    }

    /** Test hook: every session token issued so far is refused from now on, as after its expiry. */
    public synchronized void expireSessions() {
        for (Session s : sessions.values()) s.expires = 0;
    }

    /** Test hook: sets how many more projects the user with this e-mail may add. */
    public synchronized void setRemainedProjectNr(String email, int remained) {
        userByEmail(email).RemainedProjectNr = remained;
    }

    public static void main(String[] args) throws IOException {
        System.out.println(new WebServiceStub().start(args.length > 0 ? Integer.parseInt(args[0]) : 0));
    }

    // ------------------------------------------------------------------ requests

    private synchronized void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            JsonObject in = new JsonObject();
            Map<String, byte[]> parts = new HashMap<>();
            byte[] body = readAll(ex.getRequestBody());
            String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            if (type.startsWith("multipart/form-data"))
                multipart(body, type.substring(type.indexOf("boundary=") + 9), in, parts);
            else if (body.length > 0)
                in = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
            String query = ex.getRequestURI().getRawQuery();
            for (String param : query == null ? new String[0] : query.split("&")) {
                int eq = param.indexOf('=');
                if (eq > 0) in.addProperty(URLDecoder.decode(param.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(param.substring(eq + 1), "UTF-8"));
            }

            if (!path.startsWith("/api/")) {
                file(ex, path);
                return;
            }
            User me = session(in);
            if (me == null && !OPEN.contains(path)) {
                error(ex, 401, "Session token missing, unknown or expired");
                return;
            }
            api(ex, path, in, parts, me);
        } catch (RuntimeException e) {
            e.printStackTrace();
            error(ex, 400, String.valueOf(e));
        }
    }

    private void api(HttpExchange ex, String path, JsonObject in, Map<String, byte[]> parts, User me) throws IOException {
        switch (path) {
            case "/api/Login/User": {
                User u = userByEmail(text(in, "Username"));
                if (u == null || !u.Password.equals(text(in, "Password"))) {
                    error(ex, 401, "Wrong username or password");
                    return;
                }
                String token = UUID.randomUUID().toString();
                userTokens.put(token, u.UserID);
                JsonObject value = new JsonObject();
                value.addProperty("Value", token);
                JsonObject out = new JsonObject();
                out.add("UserToken", value);
                reply(ex, 200, out);
                return;
            }
            case "/api/Registration/Device": {
                Integer userId = userTokens.get(text(in, "UserToken"));
                String device = text(in, "DeviceUID");
                if (userId == null) error(ex, 401, "Unknown user token");
                else if (devices.containsKey(device)) error(ex, 409, "Device already registered");
                else {
                    devices.put(device, userId);
                    reply(ex, 200, new JsonObject());
                }
                return;
            }
            case "/api/Login/Device": {
                Integer userId = userTokens.get(text(in, "UserToken"));
                if (userId == null) error(ex, 401, "Unknown user token");
                else if (!devices.containsKey(text(in, "DeviceUID"))) error(ex, 403, "Device not registered");
                else {
                    Session s = new Session();
                    s.userId = userId;
                    s.expires = System.currentTimeMillis() + SESSION_MILLIS;
                    String token = UUID.randomUUID().toString();
                    sessions.put(token, s);
                    JsonObject value = new JsonObject();
                    value.addProperty("Value", token);
                    value.addProperty("ExpirationDate", new SimpleDateFormat(EXPIRATION_TIME).format(new Date(s.expires)));
                    JsonObject out = new JsonObject();
                    out.add("SessionToken", value);
                    reply(ex, 200, out);
                }
                return;
            }
            case "/api/Projects/GetPublicProjects":
                projects(ex, data.projects.stream().filter(p -> p.IsPublic));
                return;
            case "/api/Projects/GetMyProjects":
                projects(ex, data.projects.stream().filter(p -> p.Owner == me.UserID));
                return;
            case "/api/Projects/GetMySharedProjects":
                projects(ex, data.shares.stream().filter(s -> s.UserID == me.UserID).map(s -> project(s.ProjectID)));
                return;
            case "/api/Projects/GetProjectDetails": {
                Project p = project(in.get("ProjectID").getAsInt());
                if (p == null) error(ex, 404, "No such project");
                else reply(ex, 200, projectJson(p));
                return;
            }
            case "/api/Projects/ShareProject": {
                Project p = project(in.get("ProjectID").getAsInt());
                User to = in.has("UserID") ? user(in.get("UserID").getAsInt()) : me;
                if (p == null || to == null) {
                    error(ex, 404, "No such project or user");
                    return;
                }
                if (p.Owner != me.UserID && !p.IsPublic) {
                    error(ex, 403, "Not your project");
                    return;
                }
                if (p.Owner == to.UserID || data.shares.stream().anyMatch(s -> s.ProjectID == p.ProjectID && s.UserID == to.UserID)) {
                    error(ex, 409, "Project already shared with this user");
                    return;
                }
                // An account without names takes the ones the sharer typed.
                if (to.FirstName.isEmpty() && in.has("DesNome")) to.FirstName = text(in, "DesNome");
                if (to.LastName.isEmpty() && in.has("DesCognome")) to.LastName = text(in, "DesCognome");
                Share s = new Share();
                s.ProjectID = p.ProjectID;
                s.UserID = to.UserID;
                data.shares.add(s);
                reply(ex, 200, projectJson(p));
                return;
            }
            case "/api/Projects/AddProject": {
                if (me.RemainedProjectNr <= 0) {
                    error(ex, 403, "No projects left for this account");
                    return;
                }
                Project p = new Project();
                p.ProjectID = data.projects.stream().mapToInt(q -> q.ProjectID).max().orElse(0) + 1;
                p.Owner = me.UserID;
                p.Name = in.has("Name") ? text(in, "Name") : "";
                p.Description = in.has("Description") ? text(in, "Description") : "";
                p.IsActive = in.get("IsActive").getAsBoolean();
                p.IsConfirmed = in.get("IsConfirmed").getAsBoolean();
                p.IsPublic = in.get("IsPublic").getAsBoolean();
                p.Date = p.AttachmentDateLastMod = now();
                data.projects.add(p);
                me.RemainedProjectNr--;
                reply(ex, 200, newProjectJson(p));
                return;
            }
            case "/api/ViewPoints/AddViewPoint": {
                ViewPoint v = gson.fromJson(in, ViewPoint.class);
                Project p = project(v.PrgProject);
                if (p == null || data.places.stream().noneMatch(pl -> pl.PlaceID == v.PrgPlace)) {
                    error(ex, 404, "No such project or place");
                    return;
                }
                if (p.Owner != me.UserID) {
                    error(ex, 403, "Not your project");
                    return;
                }
                v.Id = data.viewPoints.stream().mapToInt(w -> w.Id).max().orElse(0) + 1;
                v.PrgContattoCreaz = v.PrgContattoLastMod = me.UserID;
                v.DatCreaz = v.DatLastMod = p.AttachmentDateLastMod = now();
                data.viewPoints.add(v);
                reply(ex, 200, viewPointJson(v));
                return;
            }
            case "/api/ViewPoints/UploadViewPointPhoto": {
                int id = in.get("PrgViewPoint").getAsInt();
                ViewPoint v = data.viewPoints.stream().filter(w -> w.Id == id).findFirst().orElse(null);
                if (v == null || !parts.containsKey("image")) {
                    error(ex, 404, "No such view point or no image");
                    return;
                }
                Project p = project(v.PrgProject);
                if (p.Owner != me.UserID) {
                    error(ex, 403, "Not your project");
                    return;
                }
                files.put(photoPath(v), parts.get("image"));
                v.DatLastMod = p.AttachmentDateLastMod = now();
                reply(ex, 200, viewPointJson(v));
                return;
            }
            case "/api/ViewPoints/GetViewPoints": {
                int project = in.get("PrgProject").getAsInt();
                JsonArray out = new JsonArray();
                data.viewPoints.stream().filter(v -> v.PrgProject == project).forEach(v -> out.add(viewPointJson(v)));
                reply(ex, 200, out);
                return;
            }
            case "/api/ViewPoints/GetPlaces":
                reply(ex, 200, gson.toJsonTree(data.places));
                return;
            case "/api/Account/GetAccount": {
                User u = userByEmail(text(in, "DesEmail"));
                if (u == null) error(ex, 404, "No account with this e-mail");
                else reply(ex, 200, userJson(u));
                return;
            }
            case "/api/Account/Password":
                if (!me.Password.equals(text(in, "CurrentPassword"))) {
                    error(ex, 403, "Wrong current password");
                    return;
                }
                me.Password = text(in, "NewPassword");
                reply(ex, 200, new JsonObject());
                return;
            case "/api/Users/Details":
                reply(ex, 200, userJson(me));
                return;
            case "/api/Users/Profile":
                me.FirstName = text(in, "FirstName");
                me.LastName = text(in, "LastName");
                reply(ex, 200, userJson(me));
                return;
            case "/api/Users/Photo": {
                if (!parts.containsKey("archive")) {
                    error(ex, 400, "No photo");
                    return;
                }
                me.PhotoURL = "/photos/users/" + me.UserID + "-" + (++uploads);
                files.put(me.PhotoURL, parts.get("archive"));
                JsonObject out = new JsonObject();
                out.addProperty("FileURL", me.PhotoURL);
                reply(ex, 200, out);
                return;
            }
            default:
                error(ex, 404, "No such endpoint");
        }
    }

    /** Photos, /archives/<id>.zip, /backgrounds/<id>.png and /vr/<id>/<file of the tour>. */
    private void file(HttpExchange ex, String path) throws IOException {
        Matcher m = Pattern.compile("/(archives|backgrounds|vr)/(\\d+)(\\.zip|\\.png|/(.+))").matcher(path);
        Project p = m.matches() ? project(Integer.parseInt(m.group(2))) : null;
        byte[] bytes = path.startsWith("/photos/") ? files.get(path)
                : p == null ? null
                : m.group(1).equals("archives") ? archive(p)
                : m.group(1).equals("backgrounds") ? png(p.ProjectID)
                : tour(p).get(m.group(4));
        if (bytes == null) {
            error(ex, 404, "Not found");
            return;
        }
        send(ex, 200, path.endsWith(".zip") ? "application/zip" : path.endsWith(".html") ? "text/html; charset=utf-8" : imageType(bytes), bytes);
    }

    // ------------------------------------------------------------------ answers

    private void projects(HttpExchange ex, Stream<Project> projects) throws IOException {
        JsonArray out = new JsonArray();
        projects.forEach(p -> out.add(projectJson(p)));
        if (out.size() == 0) send(ex, 204, null, null);
        else reply(ex, 200, out);
    }

    private JsonObject projectJson(Project p) {
        JsonObject o = gson.toJsonTree(p).getAsJsonObject();
        o.remove("Owner");
        o.addProperty("AttachmentURL", url + "/archives/" + p.ProjectID + ".zip");
        o.addProperty("AttachmentLength", archive(p).length);
        o.addProperty("ImageBackgroundURL", url + "/backgrounds/" + p.ProjectID + ".png");
        o.addProperty("VrURL", url + "/vr/" + p.ProjectID + "/tour.html");
        return o;
    }

    private JsonObject newProjectJson(Project p) {
        JsonObject o = new JsonObject();
        o.addProperty("PrgProgetto", p.ProjectID);
        o.addProperty("PrgContatto", p.Owner);
        o.addProperty("DesNome", p.Name);
        o.addProperty("DesDescription", p.Description);
        o.addProperty("BlnAttiva", p.IsActive);
        o.addProperty("BlnConfermato", p.IsConfirmed);
        o.addProperty("BlnPublic", p.IsPublic);
        o.addProperty("DesImageBackground", url + "/backgrounds/" + p.ProjectID + ".png");
        o.addProperty("DatCreaz", p.Date);
        o.addProperty("PrgContattoCreaz", p.Owner);
        o.addProperty("DatLastMod", p.AttachmentDateLastMod);
        o.addProperty("PrgContattoLastMod", p.Owner);
        o.addProperty("PrgContattoPropr", p.Owner);
        return o;
    }

    private JsonObject viewPointJson(ViewPoint v) {
        JsonObject o = gson.toJsonTree(v).getAsJsonObject();
        o.addProperty("StoragePath", files.containsKey(photoPath(v)) ? url + photoPath(v) : "");
        return o;
    }

    private JsonObject userJson(User u) {
        JsonObject o = gson.toJsonTree(u).getAsJsonObject();
        o.remove("Password");
        return o;
    }

    /**
     * The files of a project's tour: tour.html, the background and the view point photos. The
     * archive holds them at its top level, because the app unzips it into the project's
     * test_video folder and plays test_video/tour.html from there.
     */
    private Map<String, byte[]> tour(Project p) {
        Map<String, byte[]> tour = new LinkedHashMap<>();
        StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>")
                .append(p.Name).append("</title></head><body><h1>").append(p.Name).append("</h1><p>")
                .append(p.Description).append("</p><img src=\"background.png\">");
        tour.put("tour.html", null);
        tour.put("background.png", png(p.ProjectID));
        for (ViewPoint v : data.viewPoints.stream().filter(v -> v.PrgProject == p.ProjectID).collect(Collectors.toList())) {
            byte[] photo = files.get(photoPath(v));
            if (photo == null) continue;
            String name = "viewpoint" + v.Id + (imageType(photo).equals("image/png") ? ".png" : ".jpg");
            tour.put(name, photo);
            html.append("<h2>").append(v.Name).append("</h2><img src=\"").append(name).append("\">");
        }
        tour.put("tour.html", html.append("</body></html>").toString().getBytes(StandardCharsets.UTF_8));
        return tour;
    }

    /** The tour zipped, every entry dated AttachmentDateLastMod, so equal state gives equal bytes. */
    private byte[] archive(Project p) {
        try {
            long time = new SimpleDateFormat(SERVER_TIME).parse(p.AttachmentDateLastMod).getTime();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(out)) {
                for (Map.Entry<String, byte[]> file : tour(p).entrySet()) {
                    ZipEntry entry = new ZipEntry(file.getKey());
                    entry.setTime(time);
                    zip.putNextEntry(entry);
                    zip.write(file.getValue());
                    zip.closeEntry();
                }
            }
            return out.toByteArray();
        } catch (IOException | ParseException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A small solid-colour PNG whose hue follows the given number. */
    private static byte[] png(int hue) {
        BufferedImage image = new BufferedImage(64, 32, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB(hue * 0.13f, 0.5f, 0.9f);
        for (int x = 0; x < 64; x++)
            for (int y = 0; y < 32; y++) image.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    // ------------------------------------------------------------------ helpers

    private User session(JsonObject in) {
        Session s = in.has("SessionToken") ? sessions.get(text(in, "SessionToken")) : null;
        return s == null || s.expires < System.currentTimeMillis() ? null : user(s.userId);
    }

    private User user(int id) {
        return data.users.stream().filter(u -> u.UserID == id).findFirst().orElse(null);
    }

    private User userByEmail(String email) {
        return data.users.stream().filter(u -> u.Email.equalsIgnoreCase(email)).findFirst().orElse(null);
    }

    private Project project(int id) {
        return data.projects.stream().filter(p -> p.ProjectID == id).findFirst().orElse(null);
    }

    private static String photoPath(ViewPoint v) {
        return "/photos/viewpoints/" + v.Id;
    }

    private static String text(JsonObject in, String key) {
        return in.has(key) ? in.get(key).getAsString() : "";
    }

    private static String now() {
        return new SimpleDateFormat(SERVER_TIME).format(new Date());
    }

    private static String imageType(byte[] bytes) {
        return bytes.length > 0 && bytes[0] == (byte) 0x89 ? "image/png" : "image/jpeg";
    }

    /** Splits a multipart/form-data body: text fields go into in, file parts into files. */
    private static void multipart(byte[] body, String boundary, JsonObject in, Map<String, byte[]> files) {
        // ISO-8859-1 maps every byte to one char and back, so file bytes survive the split.
        String all = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : all.split(Pattern.quote("--" + boundary))) {
            int start = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
            if (start < 0 || !name.find() || name.start() > start) continue;
            byte[] value = part.substring(start + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
            if (part.substring(0, start).contains("filename=")) files.put(name.group(1), value);
            else in.addProperty(name.group(1), new String(value, StandardCharsets.UTF_8));
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int read; (read = in.read(buffer)) != -1; ) out.write(buffer, 0, read);
        return out.toByteArray();
    }

    private void error(HttpExchange ex, int code, String message) throws IOException {
        JsonObject out = new JsonObject();
        out.addProperty("Message", message);
        reply(ex, code, out);
    }

    private void reply(HttpExchange ex, int code, JsonElement json) throws IOException {
        send(ex, code, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** A null body is sent as none at all (204). */
    private static void send(HttpExchange ex, int code, String type, byte[] bytes) throws IOException {
        if (type != null) ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes == null ? -1 : bytes.length);
        if (bytes != null) ex.getResponseBody().write(bytes);
        ex.close();
    }
}
