/*
 * The data-message endpoints of the stand-in server (see StandInServer), on the data-messaging API
 * (R.string.mei_api_base_url + api/v1/quick/): group channels (create-or-update-group: channelID -1
 * makes a channel of the posted members and name, kept under "group:" + its id; a stored channel's
 * id updates its name and members; a posted picture (multipart "image") is kept and served at the
 * channel's groupProfileImagePath, group-images/<id>.<mime>; the channel is answered as it is
 * stored) and a reaction to a data message told to its sender (flag-message-for-sender: kept under "flagged:" + the message id).
 * A call without the user's id and key fails as an invalid user (4).
 */
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;

final class DataMessageEndpoints {
    private static final String QUICK = "/api/v1/quick/";
    private static final AtomicLong CHANNELS = new AtomicLong(5000);

    private DataMessageEndpoints() {}

    static void register() {
        StandInServer.route("POST", QUICK + "create-or-update-group", DataMessageEndpoints::group);
        StandInServer.route("GET", "/group-images/", r -> {
            List<String> stored = StandInServer.get(r.path.substring(1));
            return stored.isEmpty() ? StandInServer.Response.status(404, "no picture " + r.path)
                    : StandInServer.Response.bytes("image/*", Base64.getDecoder().decode(stored.get(stored.size() - 1)));
        });
        StandInServer.route("POST", QUICK + "flag-message-for-sender", r -> {
            Map<String, String> p = r.params();
            if (isBlank(p.get("userID")) || isBlank(p.get("apiKey"))) return answer("Fail", 4, "Invalid User");
            StandInServer.put("flagged:" + p.get("msgID"), new JSONObject(p).toString());
            return answer("Success", 0, new JSONObject().put("msgID", p.get("msgID")).put("flag", p.get("flag")).toString());
        });
    }

    /** Creates a channel (answered with 111) or updates a stored one (114); its members are the posted numbers. */
    private static StandInServer.Response group(StandInServer.Request r) throws Exception {
        Map<String, String> p = CreditsAndContactsEndpoints.multipart(r);
        if (isBlank(p.get("userID")) || isBlank(p.get("apiKey"))) return answer("Fail", 4, "Invalid User");
        StringBuilder members = new StringBuilder(p.get("userID"));
        JSONArray numbers = new JSONArray(p.getOrDefault("targetUserNumbers", "[]"));
        for (int i = 0; i < numbers.length(); i++) members.append(',').append(numbers.getJSONObject(i).getString("number"));
        String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        long id = Long.parseLong(p.getOrDefault("channelID", "-1"));
        boolean created = id == -1;
        JSONObject channel;
        if (created) {
            id = CHANNELS.incrementAndGet();
            channel = new JSONObject().put("channelID", id).put("topicID", "channel-" + id)
                    .put("createdBy", Integer.parseInt(p.get("userID"))).put("createdAt", now)
                    .put("groupProfileImageID", -1).put("groupProfileImagePath", "");
        } else {
            List<String> stored = StandInServer.get("group:" + id);
            if (stored.isEmpty()) return answer("Success", 112, "No such group");
            channel = new JSONObject(stored.get(stored.size() - 1));
        }
        channel.put("name", p.getOrDefault("groupName", "")).put("userIDs", members.toString()).put("updatedAt", now);
        byte[] picture = filePart(r, "image");
        if (picture != null) {
            String path = "group-images/" + id + "." + p.getOrDefault("mime", "jpg");
            StandInServer.put(path, Base64.getEncoder().encodeToString(picture));
            channel.put("groupProfileImageID", id).put("groupProfileImagePath", path);
        }
        StandInServer.put("group:" + id, channel.toString());
        return answer("Success", created ? 111 : 114, new JSONObject().put("channel", channel.toString()).toString());
    }

    /** The bytes of a multipart body's file part of this name, or null. */
    private static byte[] filePart(StandInServer.Request r, String name) {
        String type = r.headers.getOrDefault("content-type", "");
        int at = type.indexOf("boundary=");
        if (at < 0) return null;
        String body = new String(r.raw, StandardCharsets.ISO_8859_1); // one char a byte
        for (String part : body.split(Pattern.quote("--" + type.substring(at + 9).replace("\"", "")))) {
            int head = part.indexOf("\r\n\r\n");
            if (head < 0 || !part.substring(0, head).contains("name=\"" + name + "\"")) continue;
            String value = part.substring(head + 4);
            return (value.endsWith("\r\n") ? value.substring(0, value.length() - 2) : value).getBytes(StandardCharsets.ISO_8859_1);
        }
        return null;
    }

    /** The answer shape of the data-messaging API: state, message, data and errorCode. */
    private static StandInServer.Response answer(String state, int errorCode, String data) throws Exception {
        return StandInServer.Response.json(new JSONObject().put("state", state).put("message", state)
                .put("data", data).put("errorCode", errorCode).toString());
    }

    private static boolean isBlank(String s) {
        return s == null || s.isEmpty();
    }
}
