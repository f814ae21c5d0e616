/*
 * The credits and contacts endpoints of the stand-in server (see StandInServer): credits (balance, bundle and
 * subscription purchases, airtime exchange, operators), redeem codes, delete account, personality uploads and profiles,
 * and the contact screens: the day-by-day history of a conversation (from the uploaded message log),
 * the details and tags posted about the user or a contact, the tag choices and Ask Mei. Every answer
 * is computed from what was posted before: a user's balance is the sum of their credit ledger.
 * Catalogues (tag choices, Ask Mei questions, redeem codes) are what was put under their keys; the
 * server starts with a few Ask Mei questions.
 */
package standin;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class CreditsAndContactsEndpoints {
    private static final String SMS_LOG = "/api/sms_log/";
    private static final long MONTH_MS = 30L * 24 * 3600 * 1000;

    private CreditsAndContactsEndpoints() {}

    static void register() {
        StandInServer.route("GET", SMS_LOG + "get_user_mei_credits", r -> balanceAnswer(r.params().get("user_number")));
        StandInServer.route("POST", SMS_LOG + "purchase_mei_credits", CreditsAndContactsEndpoints::purchaseCredits);
        StandInServer.route("POST", SMS_LOG + "purchase_mei_subscription", CreditsAndContactsEndpoints::purchaseSubscription);
        StandInServer.route("GET", SMS_LOG + "get_cellphone_operators_given_number", r -> {
            JSONArray list = new JSONArray();
            for (String op : StandInServer.get("operators:" + r.params().get("country_code"))) list.put(new JSONObject(op));
            return StandInServer.Response.json(new JSONObject().put("operators_list", list).toString());
        });
        StandInServer.route("POST", SMS_LOG + "exchange_credits_for_airtime", CreditsAndContactsEndpoints::exchangeForAirtime);
        // credits earned (a watched video) or spent (ads-free): spending needs the credits
        StandInServer.route("POST", SMS_LOG + "adjust_mei_credits", r -> {
            String user = r.params().get("user_id");
            int amount = (int) Math.round(Double.parseDouble(r.params().getOrDefault("amount", "0")));
            if (user == null || user.isEmpty()) return StandInServer.Response.status(400, "no user");
            if (balance(user) + amount < 0) return StandInServer.Response.status(402, "Not enough Credits: you have " + balance(user));
            credit(user, amount, "adjust");
            return StandInServer.Response.json(new JSONObject().put("balance", String.valueOf(balance(user))).toString());
        });
        StandInServer.route("POST", "/api/v1/quick/delete/user", CreditsAndContactsEndpoints::deleteUser);
        StandInServer.route("POST", SMS_LOG + "delete_account", r -> {
            String user = r.params().get("user_id");
            if (user == null || user.isEmpty()) return StandInServer.Response.status(400, "no user");
            StandInServer.put("deleted_accounts", user);
            return StandInServer.Response.json(new JSONObject().put("state", "Success").put("deleted", user).toString());
        });
        StandInServer.route("POST", SMS_LOG + "upload_personality", CreditsAndContactsEndpoints::uploadPersonality);
        StandInServer.route("POST", SMS_LOG + "get_my_personality_profile", r -> personality(r, false));
        StandInServer.route("POST", SMS_LOG + "get_friend_personality_profile", r -> personality(r, true));
        StandInServer.route("GET", SMS_LOG + "get_contact_history", r -> history(r, r.params().get("contact_number")));
        StandInServer.route("GET", SMS_LOG + "get_user_history", r -> history(r, null));
        StandInServer.route("POST", SMS_LOG + "contact_details", CreditsAndContactsEndpoints::storeDetails);
        StandInServer.route("POST", SMS_LOG + "user_details", CreditsAndContactsEndpoints::storeDetails);
        StandInServer.route("GET", SMS_LOG + "get_user_details", r -> {
            JSONArray list = new JSONArray();
            for (String d : StandInServer.get("details:" + userNumber(r) + ":me")) list.put(new JSONObject(d));
            return StandInServer.Response.json(new JSONObject().put("user_details", list).toString());
        });
        StandInServer.route("POST", SMS_LOG + "set_contact_information", CreditsAndContactsEndpoints::setContactInfo);
        StandInServer.route("GET", SMS_LOG + "get_contact_information", r -> StandInServer.Response.json(contactInfo(r).toString()));
        StandInServer.route("GET", SMS_LOG + "get_all_tag_choices", r -> list("tag_choices"));
        StandInServer.route("GET", SMS_LOG + "get_ask_mei_questions", r -> list("ask_mei_questions"));
        // the questions the server holds from the start
        for (String question : new String[]{"{\"id\":1,\"question_text\":\"Do they like me?\",\"cost\":2,\"description\":\"likes\"}",
                "{\"id\":2,\"question_text\":\"Do they miss me?\",\"cost\":2,\"description\":\"misses\"}",
                "{\"id\":3,\"question_text\":\"Am I texting them too much?\",\"cost\":2,\"description\":\"too_much\"}"}) {
            StandInServer.put("ask_mei_questions", question);
        }
        StandInServer.route("GET", SMS_LOG + "ask_mei_a_question", CreditsAndContactsEndpoints::askMei);
        // a forced upload has the server take in the user's uploaded log now: the rows it holds
        StandInServer.route("POST", SMS_LOG + "force_", r -> StandInServer.Response.json(new JSONObject()
                .put("state", "Success").put("rows", StandInServer.get("history:" + userNumber(r)).size()).toString()));
        StandInServer.route("POST", SMS_LOG + "redeem_code", CreditsAndContactsEndpoints::redeemCode);
    }

    /** The number of the signed-in user a request names by its hashed user id. */
    private static String userNumber(StandInServer.Request r) {
        String id = r.params().get("user_id");
        List<String> numbers = StandInServer.get("number_of:" + id);
        return numbers.isEmpty() ? id : numbers.get(numbers.size() - 1);
    }

    /** Whether the app's hash of a contact (of the number, its national digits or national form) names the address. */
    private static boolean sameContact(String address, String hash) throws Exception {
        if (hash == null) return true;
        String digits = address.replaceAll("\\D", "");
        if (AccountEndpoints.sha256(java.net.URLEncoder.encode(address, "UTF-8")).equals(hash)) return true;
        for (int i = 0; i + 6 <= digits.length(); i++) {
            if (AccountEndpoints.sha256(digits.substring(i)).equals(hash)) return true;
        }
        // the national form the app writes ("(650) 253-0000"), URL-encoded before hashing
        try {
            PhoneNumberUtil util = PhoneNumberUtil.getInstance();
            String national = util.format(util.parse(address, "US"), PhoneNumberUtil.PhoneNumberFormat.NATIONAL);
            return AccountEndpoints.sha256(java.net.URLEncoder.encode(national, "UTF-8")).equals(hash);
        } catch (NumberParseException e) {
            return false;
        }
    }

    /**
     * The conversation's days, from the uploaded log: messages each way, who wrote first, and the
     * balance (1 when both wrote as much, up to 2 when only the other side wrote). With no contact,
     * the user's own days over every conversation.
     */
    private static StandInServer.Response history(StandInServer.Request r, String contactHash) throws Exception {
        Map<Long, float[]> days = new java.util.TreeMap<>();
        for (String row : StandInServer.get("history:" + userNumber(r))) {
            String[] f = row.split("\\|", 3);
            if (!sameContact(f[1], contactHash)) continue;
            long day = Long.parseLong(f[0]) / (24L * 3600 * 1000) * (24L * 3600 * 1000);
            float[] d = days.computeIfAbsent(day, k -> new float[3]);
            boolean mine = f[2].equals("2");
            if (d[0] + d[1] == 0) d[2] = mine ? 1 : 2;
            d[mine ? 0 : 1]++;
        }
        JSONArray list = new JSONArray();
        for (Map.Entry<Long, float[]> e : days.entrySet()) {
            float me = e.getValue()[0], them = e.getValue()[1];
            list.put(new JSONObject().put("ts", e.getKey()).put("val", 1 + (them - me) / (them + me))
                    .put("daily_text_count_me", me).put("daily_text_count_them", them)
                    .put("daily_initiation_score_me", e.getValue()[2] == 1 ? 1 : 0)
                    .put("daily_initiation_score_them", e.getValue()[2] == 2 ? 1 : 0));
        }
        return StandInServer.Response.json(new JSONObject().put("history", list).toString());
    }

    /** A tag or note posted about the user ("me") or a contact (by the app's hash of it). */
    private static StandInServer.Response storeDetails(StandInServer.Request r) throws Exception {
        Map<String, String> p = r.params();
        String notes = p.getOrDefault("notes", "");
        JSONObject detail = new JSONObject().put("label", p.get("label")).put("notes", notes)
                .put("value", notes.matches("-?\\d+") ? Integer.parseInt(notes) : 0)
                .put("details_timestamp", Long.parseLong(p.getOrDefault("event_timestamp", p.getOrDefault("timestamp", "0"))));
        StandInServer.put("details:" + userNumber(r) + ":" + p.getOrDefault("contact_number", "me"), detail.toString());
        return new StandInServer.Response(200, "text/plain", "success");
    }

    /** A contact's tags (age, gender, relation, custom tags) as the user last set them; none at first. */
    private static JSONObject contactInfo(StandInServer.Request r) throws Exception {
        List<String> stored = StandInServer.get("contact_info:" + r.params().get("user_id") + ":" + r.params().get("contact_number"));
        return stored.isEmpty() ? new JSONObject() : new JSONObject(stored.get(stored.size() - 1));
    }

    /** The tags posted about a contact, over the ones set before ("redact" clears one). */
    private static StandInServer.Response setContactInfo(StandInServer.Request r) throws Exception {
        Map<String, String> p = r.params();
        if (p.get("user_id") == null || p.get("contact_number") == null) return StandInServer.Response.status(400, "no contact");
        JSONObject info = contactInfo(r);
        for (String key : new String[]{"age", "gender", "relation_status", "relation_status_subtype", "custom_tags"}) {
            if ("redact".equals(p.get(key))) info.remove(key);
            else if (p.containsKey(key)) info.put(key, p.get(key));
        }
        StandInServer.put("contact_info:" + p.get("user_id") + ":" + p.get("contact_number"), info.toString());
        return new StandInServer.Response(200, "text/plain", "success");
    }

    private static StandInServer.Response list(String key) throws Exception {
        JSONArray list = new JSONArray();
        for (String item : StandInServer.get(key)) list.put(new JSONObject(item));
        return StandInServer.Response.json(list.toString());
    }

    /**
     * Ask Mei about a contact (or about the user): the share (0 to 1) of the conversation's messages
     * the other side wrote, charged at the question's cost.
     */
    private static StandInServer.Response askMei(StandInServer.Request r) throws Exception {
        Map<String, String> p = r.params();
        JSONObject question = null;
        for (String q : StandInServer.get("ask_mei_questions")) {
            if (String.valueOf(new JSONObject(q).optLong("id")).equals(p.get("question_id"))) question = new JSONObject(q);
        }
        if (question == null) return StandInServer.Response.json(new JSONObject().put("error", "Unknown question").toString());
        // the credit ledger is kept under the user's hashed id, the uploaded log under the number
        String user = p.get("user_id");
        int cost = (int) Math.ceil(question.optDouble("cost", 0));
        if (balance(user) < cost) return StandInServer.Response.json(new JSONObject().put("error", "Not enough Credits").toString());
        credit(user, -cost, "ask mei " + p.get("question_id"));
        int me = 0, them = 0;
        for (String row : StandInServer.get("history:" + userNumber(r))) {
            String[] f = row.split("\\|", 3);
            if (!sameContact(f[1], p.get("contact_number"))) continue;
            if (f[2].equals("2")) me++; else them++;
        }
        float share = me + them == 0 ? 0 : (float) them / (me + them);
        return StandInServer.Response.json(new JSONObject().put("crush_percent", share)
                .put("display_text", question.optString("question_text") + " " + Math.round(100 * share) + "% of your "
                        + (me + them) + " messages came from " + (p.containsKey("contact_number") ? "them." : "your contacts."))
                .toString());
    }

    /** A code put under "redeem_codes" as "CODE credits" redeems once for its credits. */
    private static StandInServer.Response redeemCode(StandInServer.Request r) throws Exception {
        Map<String, String> p = r.params();
        String code = p.getOrDefault("redeem_code", "");
        String user = p.get("user_id");
        for (String entry : StandInServer.get("redeem_codes")) {
            String[] f = entry.split(" ", 2);
            if (!f[0].equals(code)) continue;
            if (StandInServer.get("redeemed_codes").contains(code)) break;
            StandInServer.put("redeemed_codes", code);
            credit(user, Integer.parseInt(f[1]), "code " + code);
            return StandInServer.Response.json(new JSONObject().put("status", "SUCCESS").put("balance", String.valueOf(balance(user))).toString());
        }
        return StandInServer.Response.json(new JSONObject().put("error", "This code is not valid or was used").toString());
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
        answer.put("subscriber", active).put("subscription_status", end == 0 ? "inactive_never"
                : !active ? "inactive_expired" : subs.size() > 1 ? "active_renewed" : "active_initial");
        if (end > 0) {
            answer.put("subscription_auto_renewal", active)
                    .put("subscription_end_timestamp", String.valueOf(end))
                    .put("subscription_renewal_count", subs.size() - 1);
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
        else if (balance(user) < credits) answer.put("status", "FAILURE").put("error", "Not enough Credits: you have " + balance(user));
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
        // the edited scores go into the profile (under personality.personality, as it is answered)
        String key = personalityKey(user, p.get("friend_number"));
        List<String> stored = StandInServer.get(key);
        JSONObject profile = new JSONObject(stored.isEmpty() ? "{\"personality\":{\"personality\":{}}}" : stored.get(stored.size() - 1));
        JSONObject scores = profile.getJSONObject("personality").getJSONObject("personality"), edited = new JSONObject(file);
        for (String score : edited.keySet()) scores.put(score, edited.get(score));
        StandInServer.put(key, profile.toString());
        return StandInServer.Response.json(profile.toString());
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
