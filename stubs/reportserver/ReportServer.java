/*
 * Stand-in for the city's report server, which can't be had here: a small HTTP server on
 * 127.0.0.1 that answers the paths of the app's ApiInterface. Its provinces, report categories
 * and emergency numbers come from data.json beside it; users, codes, profiles, uploads and
 * reports live in memory for its run. Sending the sign-in code by SMS is not rebuilt: it prints
 * the code on its console instead.
 * Alone: mvn -q compile exec:java -Dexec.mainClass=reportserver.ReportServer -Dexec.arguments=PORT
 */
package reportserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import fi.iki.elonen.NanoHTTPD;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

public class ReportServer extends NanoHTTPD {

    private static final Response.IStatus UNPROCESSABLE = new Response.IStatus() {
        @Override
        public String getDescription() {
            return "422 Unprocessable Entity";
        }

        @Override
        public int getRequestStatus() {
            return 422;
        }
    };

    private final JsonObject data;
    private final Path uploads;
    private final Random random = new SecureRandom();
    private final Map<String, String> codes = new HashMap<>();      // mobile -> code sent
    private final Map<String, JsonObject> users = new HashMap<>();  // mobile -> user
    private final Map<String, String> tokens = new HashMap<>();     // api token -> mobile
    private final List<JsonObject> reports = new ArrayList<>();

    public ReportServer(int port) throws IOException {
        super("127.0.0.1", port);
        data = new JsonParser().parse(new InputStreamReader(
                ReportServer.class.getResourceAsStream("data.json"), StandardCharsets.UTF_8)).getAsJsonObject();
        uploads = Files.createTempDirectory("report-server");
    }

    public static void main(String[] args) throws IOException {
        ReportServer server = new ReportServer(Integer.parseInt(args[0]));
        server.start(SOCKET_READ_TIMEOUT, false);
        System.out.println("Report server on http://127.0.0.1:" + server.getListeningPort() + "/");
    }

    // the code that the SMS to this number would have carried
    public synchronized String codeSentTo(String mobile) {
        return codes.get(mobile);
    }

    @Override
    public synchronized Response serve(IHTTPSession session) {
        Map<String, String> fields = new HashMap<>();
        Map<String, String> files = new HashMap<>();   // part name -> path of the kept upload
        try {
            readBody(session, fields, files);
        } catch (IOException | ResponseException e) {
            return error(Response.Status.BAD_REQUEST, e.getMessage());
        }
        String token = fields.getOrDefault("api_token", "");
        JsonObject user = users.get(tokens.getOrDefault(token, ""));
        switch (session.getMethod() + " " + session.getUri()) {
            case "POST /api/verify":
                return verify(fields.getOrDefault("mobile", ""));
            case "POST /api/register":
                return register(fields.getOrDefault("mobile", ""), fields.get("code"));
            case "GET /api/user":
                return user == null ? error(Response.Status.NOT_FOUND, "کاربر یافت نشد") : json(user);
            case "POST /api/profile":
                return user == null ? unknownToken() : updateProfile(user, fields, files);
            case "GET /api/provinces":
                return json(data.get("provinces"));
            case "GET /api/request-types":
                return json(data.get("request_types"));
            case "GET /api/emergency-phones":
                return json(data.get("emergency_phones"));
            case "POST /api/requests":
                return user == null ? unknownToken() : sendProblem(user, fields, files);
            case "GET /api/requests":
                return user == null ? unknownToken() : history(user);
            default:
                return error(Response.Status.NOT_FOUND, "مسیر یافت نشد");
        }
    }

    private Response verify(String mobile) {
        if (!mobile.matches("\\d{11}")) {
            return error(UNPROCESSABLE, "شماره موبایل صحیح نیست");
        }
        String code = String.format("%05d", random.nextInt(100000));
        codes.put(mobile, code);
        System.out.println("SMS to " + mobile + ": کد تایید شما " + code);
        return message("کد تایید ارسال شد");
    }

    private Response register(String mobile, String code) {
        if (code == null || !code.equals(codes.get(mobile))) {
            return error(UNPROCESSABLE, "کد تایید صحیح نیست");
        }
        codes.remove(mobile);
        JsonObject user = users.get(mobile);
        if (user == null) {
            user = new JsonObject();
            user.addProperty("mobile", mobile);
            users.put(mobile, user);
        }
        tokens.values().remove(mobile);
        String token = UUID.randomUUID().toString();
        tokens.put(token, mobile);
        user.addProperty("api_token", token);
        return json(user);
    }

    private Response updateProfile(JsonObject user, Map<String, String> fields, Map<String, String> files) {
        JsonObject profile = user.has("profile") ? user.getAsJsonObject("profile") : new JsonObject();
        for (String name : new String[]{"name", "sex", "day", "month", "year", "province", "city"}) {
            profile.addProperty(name, fields.getOrDefault(name, ""));
        }
        if (files.containsKey("image")) {
            profile.addProperty("image", files.get("image"));
        }
        user.add("profile", profile);
        return message("پروفایل ذخیره شد");
    }

    private Response sendProblem(JsonObject user, Map<String, String> fields, Map<String, String> files) {
        JsonObject report = new JsonObject();
        report.addProperty("id", reports.size() + 1);
        report.addProperty("mobile", user.get("mobile").getAsString());
        report.addProperty("status", "در انتظار بررسی");
        report.addProperty("type", categoryTitle(fields.getOrDefault("category", "")));
        report.addProperty("send_method", "اپلیکیشن");
        report.addProperty("created_at", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        for (String name : new String[]{"category", "lat", "lng", "description"}) {
            report.addProperty(name, fields.getOrDefault(name, ""));
        }
        JsonArray images = new JsonArray();
        for (Map.Entry<String, String> file : files.entrySet()) {
            if (file.getKey().startsWith("voice")) {
                report.addProperty("voice", file.getValue());
            } else if (file.getKey().startsWith("image")) {
                images.add(file.getValue());
            }
        }
        report.add("images", images);
        reports.add(report);
        return json(report);
    }

    private Response history(JsonObject user) {
        JsonArray list = new JsonArray();
        for (int i = reports.size() - 1; i >= 0; i--) {
            if (reports.get(i).get("mobile").equals(user.get("mobile"))) {
                list.add(reports.get(i));
            }
        }
        JsonObject answer = new JsonObject();
        answer.add("data", list);
        return json(answer);
    }

    private String categoryTitle(String id) {
        for (JsonElement type : data.getAsJsonArray("request_types")) {
            if (type.getAsJsonObject().get("id").getAsString().equals(id)) {
                return type.getAsJsonObject().get("title").getAsString();
            }
        }
        return id;
    }

    /*
     * NanoHTTPD keeps each multipart part that has a content type, as every part from Retrofit
     * has, in a temporary file (none for an empty part): a text part's value is that file's text,
     * and a part with a file name is an upload, copied out of the temporary files before the
     * request ends.
     */
    private void readBody(IHTTPSession session, Map<String, String> fields, Map<String, String> files)
            throws IOException, ResponseException {
        Map<String, String> parts = new HashMap<>();
        session.parseBody(parts);
        for (Map.Entry<String, List<String>> param : session.getParameters().entrySet()) {
            String name = param.getKey();
            String value = param.getValue().get(0);
            String part = parts.get(name);
            if (part == null) {
                fields.put(name, value);
            } else if (value == null) {
                fields.put(name, part.isEmpty() ? "" : new String(Files.readAllBytes(Paths.get(part)), StandardCharsets.UTF_8));
            } else if (!value.isEmpty() && !part.isEmpty()) {
                Path kept = uploads.resolve(UUID.randomUUID() + "-" + new File(value).getName());
                Files.copy(Paths.get(part), kept);
                files.put(name, "uploads/" + kept.getFileName());
            }
        }
    }

    private Response unknownToken() {
        return error(UNPROCESSABLE, "توکن نامعتبر است");
    }

    private Response message(String text) {
        JsonObject answer = new JsonObject();
        answer.addProperty("message", text);
        return json(answer);
    }

    private Response error(Response.IStatus status, String text) {
        JsonObject answer = new JsonObject();
        answer.addProperty("error", text);
        return newFixedLengthResponse(status, "application/json; charset=utf-8", new Gson().toJson(answer));
    }

    private Response json(JsonElement body) {
        return newFixedLengthResponse(Response.Status.OK, "application/json; charset=utf-8", new Gson().toJson(body));
    }
}
