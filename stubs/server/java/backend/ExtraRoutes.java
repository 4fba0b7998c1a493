// Backend stand-in: home banners, analytics, legal pages, browser pages, placeholder images and the push-inbox service.
package backend;

import static backend.BackendServer.*;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

final class ExtraRoutes {
    private final BackendServer s;

    ExtraRoutes(BackendServer s) { this.s = s; }

    void register() {
        s.route("GET", "/api/service/validate", Auth.NONE, r -> json(obj("Status", "OK", "Time", iso(Instant.now()))));
        s.route("GET", "/api/content/privacy", Auth.NONE, r -> html(s.privacyHtml));
        s.route("GET", "/api/content/terms", Auth.NONE, r -> html(s.termsHtml));
        s.route("GET", "/mobile/home/banners", Auth.NONE, this::banners);
        s.route("POST", "/mobile/analytics/events", Auth.NONE, this::analytics);
        s.route("GET", "/web/([^/]+)", Auth.NONE, this::webPage);
        s.route("GET", "/images/([^/]+?)(\\.png)?", Auth.NONE, r -> new Res(200, "image/png", png(r.g(1), r.g(1).startsWith("banner") ? 720 : 300, 300)));
        s.route("GET", "/ua/inbox", Auth.NONE, this::inbox);
        s.route("GET", "/ua/inbox/([^/]+)/body", Auth.NONE, this::messageBody);
        s.route("POST", "/ua/inbox/read", Auth.NONE, r -> inboxChange(r, false));
        s.route("POST", "/ua/inbox/delete", Auth.NONE, r -> inboxChange(r, true));
        s.route("GET", "/ua/push", Auth.NONE, r -> json(obj("opt_in", bool(s.inbox, "PushOptIn"))));
        s.route("POST", "/ua/push", Auth.NONE, this::setPush);
    }

    /** The banners running now (between their optional Start/End dates), in their order. */
    private Res banners(Req r) {
        Instant now = Instant.now();
        JsonArray out = new JsonArray();
        for (JsonObject b : objects(arr(s.banners, "Banners"))) {
            Instant start = parseIso(str(b, "Start")), end = parseIso(str(b, "End"));
            if ((start != null && now.isBefore(start)) || (end != null && !now.isBefore(end))) continue;
            out.add(pick(b, "callToActionText", "imageUri", "uri", "uriType"));
        }
        return json(out);
    }

    /** Keeps each posted event (the app posts a JSON array of them). */
    private Res analytics(Req r) {
        JsonElement e = parseLenient(r.body);
        if (e == null) throw fail(400, "No events posted.");
        List<JsonElement> events = new ArrayList<>();
        if (e.isJsonArray()) e.getAsJsonArray().forEach(events::add); else events.add(e);
        for (JsonElement ev : events) s.analytics.add(GSON.toJson(ev));
        return json(obj("Received", events.size()));
    }

    private Res webPage(Req r) {
        JsonObject page = child(s.web, r.g(1));
        if (page.size() == 0) throw fail(404, "No page " + r.g(1));
        return html(page(str(page, "Title"), "<p>" + str(page, "Text") + "</p>"));
    }

    private static String page(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\"><title>"
                + title + "</title></head><body><h1>" + title + "</h1>" + body + "</body></html>";
    }

    // ---- push inbox ----

    private List<JsonObject> messages() { return objects(arr(s.inbox, "Messages")); }

    private Res inbox(Req r) {
        JsonArray out = new JsonArray();
        List<JsonObject> sorted = messages();
        sorted.sort((a, b) -> str(b, "Sent").compareTo(str(a, "Sent")));
        for (JsonObject m : sorted) {
            Instant sent = parseIso(str(m, "Sent")), expiry = parseIso(str(m, "Expiry"));
            JsonObject o = obj("message_id", str(m, "Id"), "title", str(m, "Title"), "sent", sent == null ? 0 : sent.toEpochMilli());
            o.add("expiry", expiry == null ? com.google.gson.JsonNull.INSTANCE : el(expiry.toEpochMilli()));
            o.addProperty("unread", bool(m, "Unread"));
            o.addProperty("body_url", s.base + "/ua/inbox/" + str(m, "Id") + "/body");
            out.add(o);
        }
        return json(obj("messages", out));
    }

    private JsonObject message(String id) {
        for (JsonObject m : messages()) if (str(m, "Id").equals(id)) return m;
        return null;
    }

    private Res messageBody(Req r) {
        JsonObject m = message(r.g(1));
        if (m == null) throw fail(404, "No message " + r.g(1));
        return html(page(str(m, "Title"), "<p>" + str(m, "Text") + "</p><p><a href=\"" + str(m, "Link") + "\">" + str(m, "LinkText") + "</a></p>"));
    }

    /** Marks read or deletes the messages named in {"ids":[..]}; ids it does not know are skipped, none known is a 404. */
    private Res inboxChange(Req r, boolean delete) {
        JsonArray done = new JsonArray();
        for (String id : strings(arr(r.json(), "ids"))) {
            JsonObject m = message(id);
            if (m == null) continue;
            if (delete) arr(s.inbox, "Messages").remove(m); else m.addProperty("Unread", false);
            done.add(id);
        }
        if (done.size() == 0) throw fail(404, "None of these messages is in the inbox.");
        return json(obj(delete ? "deleted" : "read", done));
    }

    private Res setPush(Req r) {
        JsonObject body = r.json();
        if (!body.has("opt_in")) throw fail(400, "opt_in is required.");
        s.inbox.addProperty("PushOptIn", bool(body, "opt_in"));
        return json(obj("opt_in", bool(s.inbox, "PushOptIn")));
    }

    // ---- placeholder images ----

    /** A solid-colour PNG whose colour comes from the name, so each image URL shows its own colour. */
    static byte[] png(String name, int w, int h) {
        float hue = (name.hashCode() & 0xffff) / 65536f;
        int rgb = hsv(hue, 0.45f, 0.85f);
        byte[] raw = new byte[h * (1 + 3 * w)];
        for (int y = 0, i = 0; y < h; y++) {
            raw[i++] = 0;
            for (int x = 0; x < w; x++) { raw[i++] = (byte) (rgb >> 16); raw[i++] = (byte) (rgb >> 8); raw[i++] = (byte) rgb; }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        while (!deflater.finished()) z.write(buf, 0, deflater.deflate(buf));
        deflater.end();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put((byte) 8).put((byte) 2).put((byte) 0).put((byte) 0).put((byte) 0).array());
        chunk(out, "IDAT", z.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes());
        crc.update(data);
        out.writeBytes(ByteBuffer.allocate(4).putInt(data.length).array());
        out.writeBytes(type.getBytes());
        out.writeBytes(data);
        out.writeBytes(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    private static int hsv(float h, float s, float v) {
        int i = (int) (h * 6) % 6;
        float f = h * 6 - (int) (h * 6), p = v * (1 - s), q = v * (1 - f * s), t = v * (1 - (1 - f) * s);
        float[][] rgb = {{v, t, p}, {q, v, p}, {p, v, t}, {p, q, v}, {t, p, v}, {v, p, q}};
        return ((int) (rgb[i][0] * 255) << 16) | ((int) (rgb[i][1] * 255) << 8) | (int) (rgb[i][2] * 255);
    }
}
