// Stands in for the monitoring centre's server: a small working replacement the app talks to in tests and manual runs.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * The endpoints and what they keep: seeded from the data file, then changed by what the app sends.
 * Ids and ints go out as JSON strings, since the app reads most bodies through Gson Object.
 */
final class Backend {

    record Reply(int status, String type, byte[] body) {
        static Reply json(int status, JsonObject body) {
            return new Reply(status, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
        }

        static Reply error(int status, String message) {
            JsonObject body = new JsonObject();
            body.addProperty("success", false);
            body.addProperty("message", message);
            return json(status, body);
        }
    }

    private static final Set<String> PLACEHOLDER_TOKENS = Set.of("YOUR_OAUTH_TOKEN", "YOUR_LOGIN_TOKEN", "YOUR_SESSION_TOKEN");
    private static final DateTimeFormatter EVENT_TIME = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");
    private static final DateTimeFormatter EVENTO_TIME = DateTimeFormatter.ofPattern("M/d/yyyy hh:mm:ss a", Locale.US);
    private static final DateTimeFormatter FILTER_DAY = DateTimeFormatter.ofPattern("MM-dd-yyyy");
    private static final DateTimeFormatter FILTER_TIME = DateTimeFormatter.ofPattern("MM-dd-yyyy HH:mm:ss");

    private final JsonObject data;
    private final JsonObject eventZones;
    final List<JsonObject> accounts;
    final List<JsonObject> devices;
    final List<JsonObject> users;
    final List<JsonObject> checkpoints;
    final List<JsonObject> routes;
    final List<JsonObject> assigns;
    final List<JsonObject> contacts;
    final List<JsonObject> keys;
    final List<JsonObject> messages;
    final List<JsonObject> parametros;
    final List<JsonObject> events = new ArrayList<>();
    final List<JsonObject> positions = new ArrayList<>();
    final List<JsonObject> uploads = new ArrayList<>();
    final Path uploadDir;
    private final Random random = new Random();
    private int nextId = 1000;

    Backend(Path dataFile) throws IOException {
        try (Reader reader = Files.newBufferedReader(dataFile)) {
            data = JsonParser.parseReader(reader).getAsJsonObject();
        }
        eventZones = data.getAsJsonObject("eventZones");
        accounts = table("accounts");
        devices = table("devices");
        users = table("users");
        checkpoints = table("checkpoints");
        routes = table("routes");
        assigns = table("assigns");
        contacts = table("contacts");
        keys = table("keys");
        messages = table("messages");
        parametros = table("parametros");
        checkpoints.forEach(Backend::bindCheckpointAccount);
        uploadDir = Files.createTempDirectory("stubserver-uploads");
    }

    private List<JsonObject> table(String name) {
        List<JsonObject> rows = new ArrayList<>();
        JsonArray array = data.getAsJsonArray(name);
        if (array != null) {
            array.forEach(e -> rows.add(e.getAsJsonObject()));
        }
        return rows;
    }

    synchronized List<JsonObject> copy(List<JsonObject> rows) {
        return rows.stream().map(JsonObject::deepCopy).collect(Collectors.toList());
    }

    synchronized Reply serve(Request req) throws IOException {
        String path = req.path.toLowerCase(Locale.ROOT);
        if (path.startsWith("/gallery/")) {
            return gallery(req.path.substring("/gallery/".length()));
        }
        String token = req.param("Oauth_Token");
        boolean issued = !token.isEmpty() && devices.stream().anyMatch(d -> token.equals(str(d, "userToken")));
        if (!issued && !PLACEHOLDER_TOKENS.contains(token)) {
            return Reply.error(401, "unknown Oauth_Token");
        }
        JsonObject answer = switch (req.method + " " + path) {
            case "GET /rest/smarttrack/login" -> loginConfig(req);
            case "GET /rest/usuario" -> list(req, users.stream().map(u -> without(u, "password")));
            case "GET /rest/search/smarttrackuserlogin" -> checkCredentials(req);
            case "GET /rest/search/cuentabydealerawcc" -> list(req, accounts.stream().map(a -> without(a, "config")));
            case "GET /rest/search/smarttrackasignarcuenta" -> bindAccount(req);
            case "POST /handler/vigicontrolalarmhandler" -> storeEvent(req);
            case "POST /rest/p_posicionessp" -> stored(positions, req.json().getAsJsonObject());
            case "GET /rest/search/t_parametros" -> list(req, parametros.stream());
            case "GET /handler/hombrevivo" -> nextManAlive(req);
            case "GET /rest/search/vc_route_programs" ->
                    list(req, routes.stream().filter(r -> r.has("program")).map(this::programRow));
            case "GET /rest/search/vc_route_checkpoints" -> list(req, routes.stream().flatMap(this::routeCheckpointRows));
            case "GET /rest/search/vc_route" -> list(req, routes.stream().map(Backend::routeRow));
            case "GET /rest/search/t_checkpoints_vc" -> list(req, checkpoints.stream());
            case "GET /rest/search/checkpointcrud" -> saveCheckpoint(req);
            case "GET /rest/search/checkpointdelete" ->
                    success(checkpoints.removeIf(c -> str(c, "Id").equals(req.param("Id"))));
            case "POST /rest/vc_routes" -> createRoute(req);
            case "POST /rest/vc_route_checkpoints" -> addRouteCheckpoint(req);
            case "GET /rest/search/m_asignacion_movil" -> list(req, assigns.stream().map(this::assignRow));
            case "GET /rest/m_llaves" -> list(req, keys.stream());
            case "GET /rest/telefono" -> list(req, contacts.stream());
            case "GET /rest/search/reportehistorico" -> history(req);
            case "GET /rest/search/message" -> list(req, messages.stream());
            case "POST /rest/upload/new" -> saveUploads(req);
            default -> null;
        };
        if (answer == null && req.method.equals("PUT")) {
            answer = update(path.substring(0, path.lastIndexOf('/')), req.lastSegment(), req.json().getAsJsonObject());
        }
        return answer == null ? Reply.error(404, "no endpoint " + req.method + " " + req.path) : Reply.json(200, answer);
    }

    private JsonObject update(String collection, String id, JsonObject body) {
        switch (collection) {
            case "/rest/smarttrack" -> {
                JsonObject device = find(devices, "smarttrackId", id);
                if (device == null) {
                    return null;
                }
                device.add("config", Request.lenientJson(str(body, "Config")).getAsJsonObject());
                return success(true);
            }
            case "/rest/zona" -> {
                JsonObject checkpoint = find(checkpoints, "Id", id);
                if (checkpoint == null) {
                    return null;
                }
                body.entrySet().stream().filter(e -> e.getKey().startsWith("zon_") && e.getValue().isJsonPrimitive())
                        .forEach(e -> checkpoint.addProperty(e.getKey(), e.getValue().getAsString()));
                return success(true);
            }
            case "/rest/m_asignacion_movil" -> {
                JsonObject assign = find(assigns, "amv_idkey", id);
                if (assign == null) {
                    return null;
                }
                body.entrySet().stream().filter(e -> e.getKey().startsWith("amv_") && e.getValue().isJsonPrimitive())
                        .forEach(e -> assign.addProperty(e.getKey(), e.getValue().getAsString()));
                return assignRow(assign);
            }
            case "/rest/message" -> {
                JsonObject message = find(messages, "Id", id);
                if (message == null) {
                    return null;
                }
                for (String key : List.of("Status", "DateRead", "DateReadIso")) {
                    if (body.has(key) && body.get(key).isJsonPrimitive()) {
                        message.addProperty(key, body.get(key).getAsString());
                    }
                }
                JsonObject answer = success(true);
                answer.add("data", message.deepCopy());
                return answer;
            }
            default -> {
                return null;
            }
        }
    }

    // Login and accounts

    private JsonObject loginConfig(Request req) {
        JsonObject sent = Request.lenientJson(req.param("Json")).getAsJsonObject();
        JsonObject device = find(devices, "imei", str(sent, "Imei"));
        JsonObject account = device == null ? null : find(accounts, "cue_iid", str(device, "accountId"));
        JsonObject answer = new JsonObject();
        JsonObject smartTrack = new JsonObject();
        if (account == null) {
            answer.addProperty("STATUS", "CTANOASIGN");
            answer.add("Config", new JsonObject());
            smartTrack.addProperty("idcuenta", 0);
            smartTrack.addProperty("nombre", "");
            answer.add("SmartTrack", smartTrack);
            return answer;
        }
        device.add("lastLogin", sent);
        if (!str(sent, "Nombre").isEmpty()) {
            device.addProperty("nombre", str(sent, "Nombre"));
        }
        JsonObject config = account.getAsJsonObject("config").deepCopy();
        if (!config.has("images")) {
            config.addProperty("images", req.baseUrl + "/gallery");
        }
        JsonObject deviceConfig = config.deepCopy();
        device.getAsJsonObject("config").entrySet().forEach(e -> deviceConfig.add(e.getKey(), e.getValue()));
        answer.addProperty("STATUS", "OK");
        answer.addProperty("PackageVersion", str(data, "packageVersion"));
        answer.add("Config", config);
        smartTrack.addProperty("idcuenta", Long.parseLong(str(account, "cue_iid")));
        smartTrack.addProperty("nombre", str(device, "nombre"));
        smartTrack.addProperty("smarttrackId", Long.parseLong(str(device, "smarttrackId")));
        smartTrack.addProperty("userToken", userToken(device));
        smartTrack.add("config", deviceConfig);
        answer.add("SmartTrack", smartTrack);
        return answer;
    }

    /** Devices that work for several accounts (a vigicontrolUserId) get a session token; others none. */
    private String userToken(JsonObject device) {
        if (str(device.getAsJsonObject("config"), "vigicontrolUserId").isEmpty()) {
            return "";
        }
        if (str(device, "userToken").isEmpty()) {
            String token = "ut-" + str(device, "smarttrackId") + "-" + UUID.randomUUID().toString().substring(0, 8);
            device.addProperty("userToken", token);
        }
        return str(device, "userToken");
    }

    private JsonObject checkCredentials(Request req) {
        JsonObject user = users.stream().filter(u -> str(u, "usu_cnombre").equalsIgnoreCase(req.param("user").trim()))
                .findFirst().orElse(null);
        boolean good = user != null && find(devices, "imei", req.param("imei")) != null
                && str(user, "password").equals(req.param("clave"));
        JsonObject row = new JsonObject();
        row.addProperty("codigo", good ? "1" : "0");
        if (good) {
            row.addProperty("userId", str(user, "usu_iid"));
            row.addProperty("usuIdkey", str(user, "usu_idKey"));
            row.addProperty("usu_ntipo", str(user, "usu_ntipo"));
        }
        return list(Stream.of(row));
    }

    private JsonObject bindAccount(Request req) {
        JsonObject device = find(devices, "smarttrackId", req.param("SmartTrackId"));
        boolean bound = device != null && find(accounts, "cue_iid", req.param("cuentaid")) != null;
        if (bound) {
            device.addProperty("accountId", req.param("cuentaid"));
        }
        return success(bound);
    }

    // Events, tracking, man-alive, files

    private JsonObject storeEvent(Request req) {
        JsonObject event = req.json().getAsJsonObject();
        event.addProperty("receivedAt", LocalDateTime.now().toString());
        events.add(event);
        JsonObject answer = success(true);
        answer.addProperty("Result", "Ok");
        return answer;
    }

    private JsonObject stored(List<JsonObject> into, JsonObject row) {
        into.add(row);
        return success(true);
    }

    private JsonObject nextManAlive(Request req) {
        JsonObject account = find(accounts, "cue_iid", req.param("idcuenta"));
        if (account == null) {
            return null;
        }
        JsonObject config = account.getAsJsonObject("config");
        int min = Integer.parseInt(str(config, "manAliveIntervalMin"));
        int max = Math.max(min, Integer.parseInt(str(config, "manAliveIntervalMax")));
        JsonObject answer = new JsonObject();
        answer.addProperty("tiempo", String.valueOf(min + random.nextInt(max - min + 1)));
        return answer;
    }

    private JsonObject saveUploads(Request req) throws IOException {
        JsonArray names = new JsonArray();
        for (Request.Part part : req.parts()) {
            if (part.filename().isEmpty()) {
                continue;
            }
            String name = Paths.get(part.filename().replace('\\', '/')).getFileName().toString();
            Path file = uploadDir.resolve(name);
            Files.write(file, part.data());
            JsonObject upload = new JsonObject();
            upload.addProperty("name", name);
            upload.addProperty("field", part.name());
            upload.addProperty("contentType", part.contentType());
            upload.addProperty("size", String.valueOf(part.data().length));
            upload.addProperty("path", req.param("path"));
            upload.addProperty("file", file.toString());
            uploads.add(upload);
            names.add(name);
        }
        if (names.size() == 0) {
            return null;
        }
        JsonObject answer = success(true);
        answer.add("files", names);
        return answer;
    }

    private Reply gallery(String name) throws IOException {
        Path file = uploadDir.resolve(name).normalize();
        if (!file.startsWith(uploadDir) || !Files.isRegularFile(file)) {
            return Reply.error(404, "no file " + name);
        }
        String type = uploads.stream().filter(u -> str(u, "file").equals(file.toString())).map(u -> str(u, "contentType"))
                .filter(t -> t.contains("/") && !t.endsWith("*")).reduce((first, later) -> later)
                .orElse(URLConnection.guessContentTypeFromName(file.getFileName().toString()));
        return new Reply(200, type == null ? "application/octet-stream" : type, Files.readAllBytes(file));
    }

    // Rounds and checkpoints

    private static JsonObject routeRow(JsonObject route) {
        JsonObject row = without(route, "checkpoints");
        row.remove("program");
        return row;
    }

    private JsonObject programRow(JsonObject route) {
        JsonObject row = routeRow(route);
        route.getAsJsonObject("program").entrySet().forEach(e -> row.add(e.getKey(), e.getValue()));
        row.addProperty("routeId", str(route, "Id"));
        JsonObject user = find(users, "usu_iid", str(route, "userId"));
        row.addProperty("usu_iid", user == null ? "0" : str(user, "usu_iid"));
        row.addProperty("usu_icodigo", str(user, "usu_icodigo"));
        row.addProperty("usu_cnombre", str(user, "usu_cnombre"));
        row.addProperty("usu_idKey", str(user, "usu_idKey"));
        row.addProperty("usu_iidcuenta", user == null ? str(route, "cuentaId") : str(user, "usu_iidcuenta"));
        return row;
    }

    private Stream<JsonObject> routeCheckpointRows(JsonObject route) {
        List<JsonObject> rows = new ArrayList<>();
        for (JsonElement element : route.getAsJsonArray("checkpoints")) {
            JsonObject entry = element.getAsJsonObject();
            JsonObject checkpoint = find(checkpoints, "chp_idKey", str(entry, "checkpointId"));
            if (checkpoint == null) {
                continue;
            }
            JsonObject row = checkpoint.deepCopy();
            String position = String.valueOf(rows.size() + 1);
            row.addProperty("routeId", str(route, "Id"));
            row.addProperty("order", position);
            row.addProperty("RowNumber", position);
            for (String key : List.of("time", "beforetolerance", "aftertolerance")) {
                row.addProperty(key, str(entry, key).isEmpty() ? "0" : str(entry, key));
            }
            rows.add(row);
        }
        return rows.stream();
    }

    private static void bindCheckpointAccount(JsonObject checkpoint) {
        checkpoint.addProperty("chp_iCuenta", str(checkpoint, "cue_iid"));
        checkpoint.addProperty("zon_iidcuenta", str(checkpoint, "cue_iid"));
    }

    /** CheckPointCrud: Id absent or 0 creates, another Id updates that checkpoint. */
    private JsonObject saveCheckpoint(Request req) {
        String id = req.param("Id");
        JsonObject checkpoint = find(checkpoints, "Id", id);
        if (checkpoint == null) {
            if (!id.isEmpty() && !id.equals("0")) {
                return success(false);
            }
            id = String.valueOf(nextId++);
            checkpoint = new JsonObject();
            checkpoint.addProperty("Id", id);
            checkpoint.addProperty("chp_idKey", "CP-" + id);
            checkpoint.addProperty("chp_cZona", id);
            checkpoints.add(checkpoint);
        }
        for (String key : List.of("cue_iid", "chp_cReference", "chp_rLatitud", "chp_rLongitud", "chp_iTolerancia",
                "chp_nTipo", "zon_cdescripcion", "zon_mobservacion")) {
            if (req.params.containsKey(key)) {
                checkpoint.addProperty(key, req.param(key));
            }
        }
        bindCheckpointAccount(checkpoint);
        return list(Stream.of(checkpoint));
    }

    private JsonObject createRoute(Request req) {
        JsonObject body = req.json().getAsJsonObject();
        JsonObject route = new JsonObject();
        route.addProperty("Id", String.valueOf(nextId++));
        route.addProperty("name", str(body, "Name"));
        for (String key : List.of("cuentaId", "userId", "routetype", "time", "datestart", "startbeforetolerance",
                "startaftertolerance", "endbeforetolerance", "endaftertolerance")) {
            route.addProperty(key, str(body, key));
        }
        route.add("checkpoints", new JsonArray());
        routes.add(route);
        JsonObject answer = routeRow(route);
        answer.addProperty("success", true);
        return answer;
    }

    private JsonObject addRouteCheckpoint(Request req) {
        JsonObject entry = req.json().getAsJsonObject();
        JsonObject route = find(routes, "Id", str(entry, "routeId"));
        if (route == null) {
            return null;
        }
        entry.addProperty("Id", String.valueOf(nextId++));
        route.getAsJsonArray("checkpoints").add(entry);
        JsonObject answer = entry.deepCopy();
        answer.addProperty("success", true);
        return answer;
    }

    // Assignments and account history

    private JsonObject assignRow(JsonObject assign) {
        JsonObject row = assign.deepCopy();
        JsonObject account = find(accounts, "cue_iid", str(assign, "rec_iidcuenta"));
        for (String key : List.of("cue_clinea", "cue_ncuenta", "cue_cnombre", "cue_ccalle", "cue_clocalidad",
                "cue_ctelefono", "cue_nsonidoul", "cue_cfoto")) {
            if (!row.has(key)) {
                row.addProperty(key, str(account, key));
            }
        }
        if (!row.has("cue_clatlng")) {
            row.addProperty("cue_clatlng", str(account, "cue_cLatLng"));
        }
        return row;
    }

    /** ReporteHistorico: the stored events of the accounts asked for, as model/Evento rows. */
    private JsonObject history(Request req) {
        List<String> accountIds = Arrays.asList(req.param("Cuentas").split(","));
        LocalDateTime from = req.param("FechaDesde").isEmpty() ? LocalDateTime.MIN
                : LocalDate.parse(req.param("FechaDesde"), FILTER_DAY).atStartOfDay();
        LocalDateTime to = req.param("FechaHasta").isEmpty() ? LocalDateTime.MAX
                : req.param("FechaHasta").length() > 10 ? LocalDateTime.parse(req.param("FechaHasta"), FILTER_TIME)
                : LocalDate.parse(req.param("FechaHasta"), FILTER_DAY).atTime(23, 59, 59);
        List<String> types = Arrays.asList(req.param("Tipos").split(","));
        JsonElement sort = req.param("sort").isEmpty() ? null : Request.lenientJson(req.param("sort"));
        boolean newestFirst = sort != null && sort.isJsonArray() && sort.getAsJsonArray().size() > 0
                ? str(sort.getAsJsonArray().get(0).getAsJsonObject(), "direction").equalsIgnoreCase("DESC")
                : req.param("OrdenarFecha").equalsIgnoreCase("DESC");
        Comparator<JsonObject> byTime = Comparator.comparing(Backend::eventTime);
        return list(req, events.stream()
                .filter(e -> accountIds.contains(str(e, "accountId")))
                .filter(e -> !eventTime(e).isBefore(from) && !eventTime(e).isAfter(to))
                .filter(e -> req.param("Alertas").isEmpty() || req.param("Alertas").equals(str(zone(e), "alerta")))
                .filter(e -> req.param("Tipos").isEmpty() || types.contains(str(zone(e), "tipo")))
                .sorted(newestFirst ? byTime.reversed() : byTime)
                .map(this::eventoRow));
    }

    private JsonObject eventoRow(JsonObject event) {
        JsonObject zone = zone(event);
        JsonObject user = find(users, "usu_iid", str(event, "eventUser"));
        JsonObject position = event.getAsJsonObject("positionInfo");
        JsonObject checkpoint = checkpoints.stream()
                .filter(c -> Stream.of("qr", "nfc", "beacon", "cpoint").map(k -> str(event, k))
                        .anyMatch(v -> v.equals(str(c, "chp_cReference")) || v.equals(str(c, "chp_idKey"))))
                .findFirst().orElse(null);
        JsonObject row = new JsonObject();
        row.addProperty("rxt_cEvento", str(event, "eventCid"));
        row.addProperty("rec_tfechahora", eventTime(event).format(EVENTO_TIME));
        row.addProperty("rec_iidcuenta", str(event, "accountId"));
        row.addProperty("usu_cnombre", str(user, "usu_cnombre"));
        row.addProperty("usuario_cnombre", str(user, "usu_cnombre"));
        row.addProperty("cod_cdescripcion", str(zone, "name").isEmpty() ? str(event, "eventCid") : str(zone, "name"));
        row.addProperty("cod_ncolor", str(zone, "color"));
        row.addProperty("cod_ncolorletra", str(zone, "colorLetra"));
        row.addProperty("cod_nWebCliente", str(zone, "webCliente").isEmpty() ? "1" : str(zone, "webCliente"));
        row.addProperty("gps_rLatitud", str(position, "latitude"));
        row.addProperty("gps_rLongitud", str(position, "longitude"));
        row.addProperty("zon_cdescripcion", str(checkpoint, "zon_cdescripcion"));
        row.addProperty("_Puerto", str(event, "IMEI"));
        row.addProperty("_Origen", str(event, "source"));
        return row;
    }

    private JsonObject zone(JsonObject event) {
        return eventZones.getAsJsonObject(str(event, "eventZone"));
    }

    private static LocalDateTime eventTime(JsonObject event) {
        try {
            return LocalDateTime.parse(str(event, "eventDateTime").replace("@", ""), EVENT_TIME);
        } catch (DateTimeParseException e) {
            return LocalDateTime.parse(str(event, "receivedAt"));
        }
    }

    // Lists and JSON helpers

    /** Applies the request's filter, then start/page/limit; rows are copies. */
    private JsonObject list(Request req, Stream<JsonObject> rows) {
        JsonArray filter = req.param("filter").isEmpty() ? new JsonArray()
                : Request.lenientJson(req.param("filter")).getAsJsonArray();
        List<JsonObject> hits = rows.filter(row -> matches(row, filter)).collect(Collectors.toList());
        int limit = req.param("limit").isEmpty() ? Integer.MAX_VALUE : Integer.parseInt(req.param("limit"));
        int start = req.param("start").isEmpty() ? 0 : Integer.parseInt(req.param("start"));
        if (start == 0 && !req.param("page").isEmpty() && limit != Integer.MAX_VALUE) {
            start = (Integer.parseInt(req.param("page")) - 1) * limit;
        }
        JsonObject answer = list(hits.stream().skip(Math.max(start, 0)).limit(limit));
        answer.addProperty("total", hits.size());
        return answer;
    }

    private static JsonObject list(Stream<JsonObject> rows) {
        JsonArray array = new JsonArray();
        rows.map(JsonObject::deepCopy).forEach(array::add);
        JsonObject answer = success(true);
        answer.addProperty("total", array.size());
        answer.add("rows", array);
        return answer;
    }

    /** property "name", "name:IN" / "name:ININT" (comma list) or "name:NOT"; names ignore case. */
    private static boolean matches(JsonObject row, JsonArray filter) {
        for (JsonElement element : filter) {
            JsonObject condition = element.getAsJsonObject();
            String[] property = str(condition, "property").split(":");
            String actual = str(row, property[0]);
            String wanted = str(condition, "value");
            String operator = property.length > 1 ? property[1].toUpperCase(Locale.ROOT) : "";
            boolean ok = switch (operator) {
                case "IN", "ININT" -> Arrays.stream(wanted.split(",")).anyMatch(v -> v.trim().equalsIgnoreCase(actual));
                case "NOT" -> !wanted.equalsIgnoreCase(actual);
                default -> wanted.equalsIgnoreCase(actual);
            };
            if (!ok) {
                return false;
            }
        }
        return true;
    }

    private static JsonObject success(boolean success) {
        JsonObject answer = new JsonObject();
        answer.addProperty("success", success);
        return answer;
    }

    private static JsonObject find(List<JsonObject> rows, String key, String value) {
        return rows.stream().filter(row -> !value.isEmpty() && value.equalsIgnoreCase(str(row, key))).findFirst().orElse(null);
    }

    private static JsonObject without(JsonObject row, String key) {
        JsonObject copy = row.deepCopy();
        copy.remove(key);
        return copy;
    }

    /** A member as text ("" when absent or null); the name is matched ignoring case. */
    static String str(JsonObject object, String key) {
        if (object == null) {
            return "";
        }
        JsonElement value = object.get(key);
        if (value == null) {
            value = object.entrySet().stream().filter(e -> e.getKey().equalsIgnoreCase(key))
                    .map(Map.Entry::getValue).findFirst().orElse(null);
        }
        return value == null || value.isJsonNull() ? "" : value.isJsonPrimitive() ? value.getAsString() : value.toString();
    }
}
