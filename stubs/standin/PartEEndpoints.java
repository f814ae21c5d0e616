/*
 * Part E's endpoints of the stand-in server (see StandInServer): credits (balance, bundle and
 * subscription purchases, airtime exchange, operators), redeem codes, delete account, personality uploads and profiles. Every answer
 * is computed from what was posted before: a user's balance is the sum of their credit ledger.
 */
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class PartEEndpoints {
    private static final String SMS_LOG = "/api/sms_log/";
    private static final long MONTH_MS = 30L * 24 * 3600 * 1000;

    private PartEEndpoints() {}

    static void register() {
        StandInServer.route("GET", SMS_LOG + "get_user_mei_credits", r -> balanceAnswer(r.params().get("user_number")));
        StandInServer.route("POST", SMS_LOG + "purchase_mei_credits", PartEEndpoints::purchaseCredits);
        StandInServer.route("POST", SMS_LOG + "purchase_mei_subscription", PartEEndpoints::purchaseSubscription);
        StandInServer.route("GET", SMS_LOG + "get_cellphone_operators_given_number", r -> {
            JSONArray list = new JSONArray();
            for (String op : StandInServer.get("operators:" + r.params().get("country_code"))) list.put(new JSONObject(op));
            return StandInServer.Response.json(new JSONObject().put("operators_list", list).toString());
        });
        StandInServer.route("POST", SMS_LOG + "exchange_credits_for_airtime", PartEEndpoints::exchangeForAirtime);
        StandInServer.route("POST", "/api/v1/quick/delete/user", PartEEndpoints::deleteUser);
        StandInServer.route("POST", SMS_LOG + "upload_personality", PartEEndpoints::uploadPersonality);
        StandInServer.route("POST", SMS_LOG + "get_my_personality_profile", r -> personality(r, false));
        StandInServer.route("POST", SMS_LOG + "get_friend_personality_profile", r -> personality(r, true));
    }

    /** Adds an entry (credits, +/-) to the user's ledger. */
    static void credit(String user, int credits, String why) {
        StandInServer.put("credits:" + user, credits + " " + why);
    }

    static int balance(String user) {
        int sum = 0;
        for (String entry : StandInServer.get("credits:" + user)) sum += Integer.parseInt(entry.split(" ", 2)[0]);
        return sum;
    }

    private static StandInServer.Response balanceAnswer(String user) throws Exception {
        if (user == null || user.isEmpty()) return StandInServer.Response.json(new JSONObject().put("error", "no user").toString());
        JSONObject answer = new JSONObject().put("balance", String.valueOf(balance(user)));
        List<String> subs = StandInServer.get("subscription:" + user);
        long end = subs.isEmpty() ? 0 : Long.parseLong(subs.get(subs.size() - 1));
        boolean active = end > System.currentTimeMillis();
        answer.put("subscriber", active);
        if (end > 0) {
            answer.put("subscription_auto_renewal", active)
                    .put("subscription_end_timestamp", new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(end)))
                    .put("subscription_renewal_count", subs.size() - 1)
                    .put("subscription_status", active ? "ACTIVE" : "INACTIVE");
        }
        return StandInServer.Response.json(answer.toString());
    }

    private static boolean tokenUsed(String token) {
        if (StandInServer.get("purchase_tokens").contains(token)) return true;
        StandInServer.put("purchase_tokens", token);
        return false;
    }

    /** A bundle's credits are the number in its product id (mei10, mei100, mei1000). */
    private static StandInServer.Response purchaseCredits(StandInServer.Request r) throws Exception {
        Map<String, String> p = r.params();
        String user = p.get("user_id"), product = p.getOrDefault("product_name", ""), token = p.get("purchase_token");
        String digits = product.replaceAll("\\D", "");
        if (user == null || token == null || digits.isEmpty())
            return StandInServer.Response.json(new JSONObject().put("error", "unknown purchase " + product).toString());
        if (tokenUsed(token)) return StandInServer.Response.json(new JSONObject().put("status", "CONSUMED").toString());
        credit(user, Integer.parseInt(digits), "purchase " + product + " " + p.get("order_id"));
        return StandInServer.Response.json(new JSONObject().put("status", "SUCCESS").put("balance", String.valueOf(balance(user))).toString());
    }

    private static StandInServer.Response purchaseSubscription(StandInServer.Request r) throws Exception {
        Map<String, String> p = r.params();
        String user = p.get("user_id"), token = p.get("purchase_token");
        if (user == null || token == null) return StandInServer.Response.json(new JSONObject().put("status", "FAILURE").toString());
        if (tokenUsed(token)) return StandInServer.Response.json(new JSONObject().put("status", "CONSUMED").toString());
        long time = Long.parseLong(p.getOrDefault("purchase_time", "0"));
        StandInServer.put("subscription:" + user, String.valueOf(Math.max(time, System.currentTimeMillis()) + MONTH_MS));
        return StandInServer.Response.json(new JSONObject().put("status", "SUCCESS").toString());
    }

    private static StandInServer.Response exchangeForAirtime(StandInServer.Request r) throws Exception {
        Map<String, String> p = r.params();
        String user = p.get("user_id");
        int credits = Integer.parseInt(p.getOrDefault("credits", "0"));
        JSONObject answer = new JSONObject();
        if (user == null || credits <= 0) answer.put("status", "FAILURE").put("error", "Choose an amount to redeem");
        else if (balance(user) < credits) answer.put("status", "FAILURE").put("error", "Not enough credits: you have " + balance(user));
        else {
            credit(user, -credits, "airtime " + p.get("operator_id") + " " + p.get("phone_number"));
            answer.put("status", "SUCCESS").put("message", credits + " credits sent as airtime to +" + p.get("phone_number"));
        }
        return StandInServer.Response.json(answer.toString());
    }

    private static StandInServer.Response deleteUser(StandInServer.Request r) throws Exception {
        String user = r.params().get("userID");
        JSONObject answer = new JSONObject();
        if (user == null || user.isEmpty()) answer.put("state", "Failure").put("data", "").put("errorCode", 1);
        else {
            StandInServer.put("deleted_users", user);
            answer.put("state", "Success").put("data", "user " + user + " deleted").put("errorCode", 0);
        }
        return StandInServer.Response.json(answer.toString());
    }

    /** The fields of a multipart/form-data body (a file part's content as text), with the query's. */
    static Map<String, String> multipart(StandInServer.Request r) {
        Map<String, String> out = new LinkedHashMap<>(r.params());
        String type = r.headers.getOrDefault("content-type", "");
        int at = type.indexOf("boundary=");
        if (at < 0) return out;
        String boundary = "--" + type.substring(at + 9).replace("\"", "");
        for (String part : r.body.split(Pattern.quote(boundary))) {
            int head = part.indexOf("\r\n\r\n");
            if (head < 0) continue;
            Matcher name = Pattern.compile("name=\"([^\"]+)\"").matcher(part.substring(0, head));
            if (!name.find()) continue;
            String value = part.substring(head + 4);
            out.put(name.group(1), value.endsWith("\r\n") ? value.substring(0, value.length() - 2) : value);
        }
        return out;
    }

    /** The user's own personality, or a friend's (by number): the last one uploaded. */
    private static String personalityKey(String user, String friend) {
        return "personality:" + user + (friend == null ? "" : ":" + friend);
    }

    private static StandInServer.Response uploadPersonality(StandInServer.Request r) throws Exception {
        Map<String, String> p = multipart(r);
        String user = p.get("user_id"), file = p.get("file");
        if (user == null || file == null) return StandInServer.Response.status(400, "no personality file");
        JSONObject personality = new JSONObject(file);
        StandInServer.put(personalityKey(user, p.get("friend_number")), personality.toString());
        return StandInServer.Response.json(personality.toString());
    }

    private static StandInServer.Response personality(StandInServer.Request r, boolean friend) throws Exception {
        Map<String, String> p = r.params();
        String number = friend ? p.get("friend_number") : null;
        List<String> stored = StandInServer.get(personalityKey(p.get("user_id"), number));
        if (stored.isEmpty()) return StandInServer.Response.status(404, friend ? "Friend not found" : "No personality yet");
        JSONObject answer = new JSONObject(stored.get(stored.size() - 1));
        // A friend's profile names the friend's user id: the number's place among the user's friends.
        if (friend) {
            List<String> friends = StandInServer.get("friends:" + p.get("user_id"));
            if (!friends.contains(number)) StandInServer.put("friends:" + p.get("user_id"), number);
            answer.put("friend_user_id", StandInServer.get("friends:" + p.get("user_id")).indexOf(number) + 1);
        }
        return StandInServer.Response.json(answer.toString());
    }
}
