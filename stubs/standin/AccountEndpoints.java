/*
 * The account endpoints of the stand-in server (see StandInServer): the phone-number login (a code is
 * made for the number and kept: a real server texts it to the phone, a test reads it with
 * StandInServer.get("login_code:" + number); the right code answers the user's ids, derived from
 * the number) and the user's Mei data (UploadUtil): the uploaded message log, Mei alerts and
 * the daily mood computed from that history, flags, the user's own details and custom tags (set
 * over what was set before, answered back; each custom tag with the contacts it was set on), alert
 * charges; the contact sync (which posted numbers are users who signed in); and the data-messaging
 * calls that pushes make (confirm, read and sync a message, the user's state, the messaging token)
 * and the report of a message that was not delivered in time, recorded per user.
 */
package standin;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

final class AccountEndpoints {
    private static final String SMS_LOG = "/api/sms_log/";
    private static final String QUICK = "/api/v1/quick/";
    private static final Random RANDOM = new Random();

    private AccountEndpoints() {}

    static void register() {
        StandInServer.route("POST", SMS_LOG + "request_login_code", r -> {
            String number = r.params().get("user_number");
            if (number == null || !number.matches("\\+[0-9]{5,15}")) return StandInServer.Response.status(400, "bad number");
            StandInServer.put("login_code:" + number, String.format("%06d", RANDOM.nextInt(1_000_000)));
            return StandInServer.Response.json(new JSONObject().put("status", "sent").toString());
        });
        StandInServer.route("POST", SMS_LOG + "verify_login_code", r -> {
            String number = r.params().get("user_number");
            List<String> codes = StandInServer.get("login_code:" + number);
            if (codes.isEmpty() || !codes.get(codes.size() - 1).equals(r.params().get("code"))) {
                return StandInServer.Response.status(401, "wrong code");
            }
            String hash = sha256(number);
            StandInServer.put("number_of:" + hash.toUpperCase(), number);
            int userId = Integer.parseInt(hash.substring(0, 7), 16);
            StandInServer.put("api_key:" + userId, sha256("api_key:" + number));
            return StandInServer.Response.json(new JSONObject()
                    .put("user_id", userId)
                    .put("hashed_user_id", hash.toUpperCase())
                    .put("encrypted_user_id", sha256("encrypted:" + number))
                    .put("api_key", sha256("api_key:" + number))
                    .toString());
        });
        // the data-messaging calls of pushes (MainMessagingAPI, CFirebaseMessagingService): each is
        // recorded for its user; a call without the user's id and key fails as an invalid user (4)
        StandInServer.route("POST", QUICK + "confirm-message-for-sender", r -> messageCall(r, "confirmed", 0));
        StandInServer.route("POST", QUICK + "read-message-for-sender", r -> messageCall(r, "read", 0));
        StandInServer.route("POST", QUICK + "sync-confirm-message", r -> messageCall(r, "synced", 109));
        StandInServer.route("POST", QUICK + "update-user-state", r -> messageCall(r, "user_state", 118));
        StandInServer.route("POST", QUICK + "get-post", AccountEndpoints::getPost);
        StandInServer.route("POST", QUICK + "sync-confirm-fail-message", r -> messageCall(r, "confirm_failed", 0));
        StandInServer.route("POST", QUICK + "request-message-resend", r -> messageCall(r, "resend", 0));
        StandInServer.route("POST", QUICK + "update-token", r -> {
            if (isBlank(r.params().get("userID")) || isBlank(r.params().get("token"))) return fail(4, "Invalid User");
            StandInServer.put("token:" + r.params().get("userID"), r.params().get("token"));
            return answer("Success", 0, new JSONObject().put("current_time", System.currentTimeMillis()).toString());
        });
        StandInServer.route("POST", SMS_LOG + "upload", AccountEndpoints::upload);
        StandInServer.route("GET", SMS_LOG + "mei_message_stats", AccountEndpoints::meiMessages);
        StandInServer.route("GET", SMS_LOG + "get_daily_mood_message", AccountEndpoints::dailyMood);
        StandInServer.route("GET", SMS_LOG + "get_mei_message_given_id", AccountEndpoints::meiMessage);
        StandInServer.route("POST", SMS_LOG + "flag_message", r -> stored("flags:" + numberOf(r.params().get("user_id")),
                r.params().get("message_id") + " " + r.params().get("flag") + " " + r.params().get("flag_text")));
        StandInServer.route("POST", SMS_LOG + "set_user_firebase_token", r -> stored("firebase_token:" + r.params().get("user_id"),
                r.params().get("firebase_token")));
        StandInServer.route("POST", SMS_LOG + "set_user_information", AccountEndpoints::setUserInfo);
        StandInServer.route("GET", SMS_LOG + "get_user_information", r -> StandInServer.Response.json(userInfo(r.params().get("user_id")).toString()));
        StandInServer.route("GET", SMS_LOG + "get_custom_tags_for_user", AccountEndpoints::customTags);
        StandInServer.route("POST", QUICK + "contact-list-sync", AccountEndpoints::contactListSync);
        // the ledger is the user's hashed id's, as for the balance and the purchases
        StandInServer.route("POST", SMS_LOG + "charge_for_mei_alert", r -> {
            String user = r.params().get("user_id");
            if (isBlank(user)) return StandInServer.Response.json(new JSONObject().put("error", "no user").toString());
            if (CreditsAndContactsEndpoints.balance(user) < 1) return StandInServer.Response.json(new JSONObject().put("error", "Not enough Credits").toString());
            CreditsAndContactsEndpoints.credit(user, -1, "mei alert");
            return StandInServer.Response.json(new JSONObject().put("balance", String.valueOf(CreditsAndContactsEndpoints.balance(user))).toString());
        });
    }

    /** The user's own details as last set (custom_tags a list of tag names); none at first. */
    private static JSONObject userInfo(String hashedUserId) throws Exception {
        List<String> stored = StandInServer.get("user_info:" + numberOf(hashedUserId));
        return stored.isEmpty() ? new JSONObject().put("custom_tags", new JSONArray()) : new JSONObject(stored.get(stored.size() - 1));
    }

    /**
     * The user's own details posted over the ones set before ("redact" clears one): custom_tags
     * ("a,b") replaces the user's tag names, custom_tags_redacted removes one; answers "success".
     */
    private static StandInServer.Response setUserInfo(StandInServer.Request r) throws Exception {
        Map<String, String> p = r.params();
        if (isBlank(p.get("user_id"))) return StandInServer.Response.status(400, "no user");
        JSONObject info = userInfo(p.get("user_id"));
        for (String key : new String[]{"age", "gender", "relation_status", "relation_status_subtype", "second_number", "enabled"}) {
            if ("redact".equals(p.get(key))) info.remove(key);
            else if (p.containsKey(key)) info.put(key, p.get(key));
        }
        if (p.containsKey("custom_tags")) info.put("custom_tags", new JSONArray(List.of(p.get("custom_tags").split(","))));
        JSONArray kept = new JSONArray(), tags = info.getJSONArray("custom_tags");
        for (int i = 0; i < tags.length(); i++) if (!tags.getString(i).equals(p.get("custom_tags_redacted"))) kept.put(tags.getString(i));
        info.put("custom_tags", kept);
        StandInServer.put("user_info:" + numberOf(p.get("user_id")), info.toString());
        return new StandInServer.Response(200, "text/plain", "success");
    }

    /** The user's custom tags, each with the contacts (by the app's hash) it was set on through set_contact_information. */
    private static StandInServer.Response customTags(StandInServer.Request r) throws Exception {
        String prefix = "contact_info:" + r.params().get("user_id") + ":";
        Map<String, JSONArray> contactsOfTag = new LinkedHashMap<>();
        for (String key : StandInServer.keys(prefix)) {
            List<String> infos = StandInServer.get(key);
            String tags = new JSONObject(infos.get(infos.size() - 1)).optString("custom_tags");
            for (String tag : tags.split(",")) {
                if (!tag.isEmpty()) contactsOfTag.computeIfAbsent(tag, t -> new JSONArray()).put(key.substring(prefix.length()));
            }
        }
        JSONArray list = new JSONArray();
        for (Map.Entry<String, JSONArray> e : contactsOfTag.entrySet()) {
            list.put(new JSONObject().put("tag_text", e.getKey()).put("contacts", e.getValue()));
        }
        return StandInServer.Response.json(new JSONObject().put("custom_tags", list).toString());
    }

    /** Which of the posted numbers belong to users who signed in (their ids as the login answers them); -1 for the others. */
    private static StandInServer.Response contactListSync(StandInServer.Request r) throws Exception {
        Map<String, String> p = r.params();
        if (isBlank(p.get("userID")) || isBlank(p.get("apiKey"))) return fail(4, "Invalid User");
        List<String> users = new java.util.ArrayList<>();
        for (String key : StandInServer.keys("number_of:")) users.addAll(StandInServer.get(key));
        JSONArray posted = new JSONArray(p.getOrDefault("contactList", "[]")), result = new JSONArray();
        for (int i = 0; i < posted.length(); i++) {
            JSONObject contact = posted.optJSONObject(i);
            if (contact == null) continue;
            String number = contact.getString("number");
            boolean user = users.contains(number);
            result.put(new JSONObject().put("number", number)
                    .put("userID", user ? Integer.parseInt(sha256(number).substring(0, 7), 16) : -1)
                    .put("status", user ? 1 : 0).put("isLoggedIn", user).put("isDMEnabled", user).put("publicKey", "")
                    .put("updatedAt", String.valueOf(System.currentTimeMillis())));
        }
        StandInServer.put("contact_sync:" + p.get("userID"), posted.toString());
        return answer("Success", 0, new JSONObject().put("jsonArrayContactListResult", result.toString()).toString());
    }

    /** The uploaded message log (a JSON list of address, date and type: 1 received, 2 sent), row by row. */
    private static StandInServer.Response upload(StandInServer.Request r) throws Exception {
        String user = r.params().get("user_number");
        JSONArray log = new JSONArray(r.params().getOrDefault("messages", "[]"));
        for (int i = 0; i < log.length(); i++) {
            JSONObject m = log.getJSONObject(i);
            StandInServer.put("history:" + user, m.getLong("date") + "|" + m.getString("address") + "|" + m.getInt("type"));
        }
        return StandInServer.Response.json(new JSONObject().put("state", "Success").put("rows", log.length()).toString());
    }

    /**
     * One Mei alert per contact of the uploaded history (or for the contact asked about): how many
     * messages went each way.
     */
    private static StandInServer.Response meiMessages(StandInServer.Request r) throws Exception {
        return StandInServer.Response.json(new JSONObject()
                .put("mei_messages", alerts(r.query.get("user_id"), r.query.get("contact_number"))).toString());
    }

    private static JSONArray alerts(String user, String contact) throws Exception {
        Map<String, int[]> counts = new LinkedHashMap<>();
        for (String row : StandInServer.get("history:" + user)) {
            String[] f = row.split("\\|", 3);
            if (contact != null && !national(f[1], user).equals(national(contact, user))) continue;
            int[] c = counts.computeIfAbsent(f[1], k -> new int[2]);
            c[f[2].equals("2") ? 0 : 1]++;
        }
        JSONArray list = new JSONArray();
        for (Map.Entry<String, int[]> e : counts.entrySet()) {
            list.put(new JSONObject()
                    .put("mei_message_id", Math.abs((user + e.getKey()).hashCode() % 1_000_000))
                    .put("mei_message_text", "You sent " + e.getValue()[0] + " messages to " + e.getKey()
                            + " and got " + e.getValue()[1] + " back.")
                    .put("status", "new")
                    .put("contact_number", national(e.getKey(), user))
                    .put("display_timestamp", System.currentTimeMillis()));
        }
        return list;
    }

    /** A contact's number as the app keys its alerts: the digits of its national form in the user's country ("6502530000"). */
    private static String national(String number, String user) {
        PhoneNumberUtil util = PhoneNumberUtil.getInstance();
        try {
            String region = util.getRegionCodeForNumber(util.parse(user, "US"));
            return util.format(util.parse(number, region), PhoneNumberUtil.PhoneNumberFormat.NATIONAL).replaceAll("\\D", "");
        } catch (NumberParseException e) {
            return number;
        }
    }

    /** One Mei alert (as a push names it) among those computed for the user of the hashed id. */
    private static StandInServer.Response meiMessage(StandInServer.Request r) throws Exception {
        JSONArray all = alerts(numberOf(r.params().get("user_id")), null);
        for (int i = 0; i < all.length(); i++) {
            if (String.valueOf(all.getJSONObject(i).getLong("mei_message_id")).equals(r.params().get("mei_message_id"))) {
                return StandInServer.Response.json(all.getJSONObject(i).toString());
            }
        }
        return StandInServer.Response.json(new JSONObject().put("error", "no such alert").toString());
    }

    /** The day's mood: how many of the user's uploaded messages of the last day were sent. */
    private static StandInServer.Response dailyMood(StandInServer.Request r) throws Exception {
        String user = numberOf(r.params().get("user_id"));
        long since = System.currentTimeMillis() - 24L * 3600 * 1000;
        int sent = 0, received = 0;
        for (String row : StandInServer.get("history:" + user)) {
            String[] f = row.split("\\|", 3);
            if (Long.parseLong(f[0]) < since) continue;
            if (f[2].equals("2")) sent++; else received++;
        }
        return StandInServer.Response.json(new JSONObject()
                .put("mei_message_id", Math.abs((user + "mood" + since / 86_400_000L).hashCode() % 1_000_000))
                .put("mei_message_text", sent >= received ? "You reached out a lot today: " + sent + " messages sent."
                        : "People came to you today: " + received + " messages received.")
                .put("status", "new")
                .put("contact_number", user)
                .toString());
    }

    /** Records a data-messaging call (its fields, under kind and the user) and answers with its message id. */
    private static StandInServer.Response messageCall(StandInServer.Request r, String kind, int successCode) throws Exception {
        Map<String, String> p = r.params();
        if (isBlank(p.get("userID")) || isBlank(p.get("apiKey"))) return fail(4, "Invalid User");
        StandInServer.put(kind + ":" + p.get("userID"), new JSONObject(p).toString());
        return answer("Success", successCode, new JSONObject().put("msgID", p.getOrDefault("msgID", "-1")).toString());
    }

    /**
     * A data message that another user posted (its content, type and sender's userID kept under
     * "post:" + its id), as the recipient's app fetches it after the push: the server's fields are
     * added, and the channel when the push said it is the conversation's first message.
     */
    private static StandInServer.Response getPost(StandInServer.Request r) throws Exception {
        Map<String, String> p = r.params();
        // a follow conversation's fetch carries the user's hashed id instead of the api key
        if (isBlank(p.get("userID")) || isBlank(p.get("apiKey")) && isBlank(p.get("hashed_user_id"))) return fail(4, "Invalid User");
        List<String> posts = StandInServer.get("post:" + p.get("msgID"));
        if (posts.isEmpty()) return fail(12, "No such message");
        JSONObject posted = new JSONObject(posts.get(posts.size() - 1));
        String now = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", java.util.Locale.US).format(new java.util.Date());
        long channel = Long.parseLong(p.get("channelID"));
        JSONObject message = new JSONObject().put("messageID", Long.parseLong(p.get("msgID"))).put("channelID", channel)
                .put("userID", posted.getInt("userID")).put("messageFrom", posted.getInt("userID")).put("topicID", "channel-" + channel)
                .put("messageType", posted.optInt("messageType", 1)).put("content", posted.getString("content"))
                .put("isRead", 0).put("isError", 0).put("hasAttachment", 0).put("isSync", 0).put("createdAt", now)
                .put("updatedAt", now).put("fileId", -1).put("isImage", false).put("filePath", "");
        if (posted.has("parts")) message.put("parts", posted.getString("parts"));
        JSONObject data = new JSONObject().put("message", message.toString()).put("isFirstConversation", p.get("isFirstConversation"))
                .put("channel", new JSONObject().put("channelID", channel).put("name", "").put("topicID", "channel-" + channel)
                        .put("userIDs", posted.getInt("userID") + "," + p.get("userID")).put("createdBy", posted.getInt("userID"))
                        .put("createdAt", now).put("updatedAt", now).put("groupProfileImageID", -1).put("groupProfileImagePath", "").toString());
        return answer("Success", 0, data.toString());
    }

    private static StandInServer.Response fail(int errorCode, String message) throws Exception {
        return answer("Fail", errorCode, message);
    }

    /** The answer shape of the data-messaging API: state, message, data and errorCode. */
    private static StandInServer.Response answer(String state, int errorCode, String data) throws Exception {
        return StandInServer.Response.json(new JSONObject().put("state", state).put("message", state)
                .put("data", data).put("errorCode", errorCode).toString());
    }

    private static boolean isBlank(String s) {
        return s == null || s.isEmpty();
    }

    /** The phone number of a logged-in user's hashed id. */
    private static String numberOf(String hashedUserId) {
        List<String> numbers = StandInServer.get("number_of:" + hashedUserId);
        return numbers.isEmpty() ? hashedUserId : numbers.get(numbers.size() - 1);
    }

    private static StandInServer.Response stored(String key, String value) throws Exception {
        StandInServer.put(key, value);
        return StandInServer.Response.json(new JSONObject().put("state", "Success").toString());
    }

    static String sha256(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
