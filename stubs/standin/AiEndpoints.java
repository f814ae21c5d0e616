/*
 * Stand-in for the servers of the AI features: the Mei command service, the draft
 * (smart compose) service, the profile-facts service, the autopilot API, the Twilio numbers API
 * and the Mei alert answers. Each answer is computed from the request: what is posted is stored
 * (StandInServer.put) and later reads answer from it; the AI endpoints build their reply from the
 * text and messages they got.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class AiEndpoints {
    private AiEndpoints() {}

    private static final DateTimeFormatter LOCAL_ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm");

    static void register() {
        // The app's Mei services and API read their host from this setting (data.Configuration).
        System.setProperty("mei.api.base.url", "http://127.0.0.1:" + StandInServer.PORT + "/");
        StandInServer.route("POST", "/mei/command", AiEndpoints::meiCommand);
        StandInServer.route("POST", "/mei/draft", AiEndpoints::draft);
        StandInServer.route("GET", "/mei/profile/facts", AiEndpoints::getFacts);
        StandInServer.route("POST", "/mei/profile/facts", AiEndpoints::factsOp);
        StandInServer.route("*", "/api/v2/quick/autopilot-config", r -> perContact(r, "autopilot.config", "autopilotConfig"));
        StandInServer.route("*", "/api/v2/quick/autopilot-privacy", r -> perContact(r, "autopilot.privacy", "privacyLayer"));
        StandInServer.route("*", "/api/v2/quick/autopilot-faq-knowledge", AiEndpoints::faqKnowledge);
        StandInServer.route("*", "/api/v2/quick/autopilot-faq-escalations", AiEndpoints::faqEscalations);
        StandInServer.route("POST", "/api/v2/quick/autopilot-reply", AiEndpoints::autopilotReply);
        StandInServer.route("GET", "/api/v1/quick/my-twilio-phone-numbers", AiEndpoints::myNumbers);
        StandInServer.route("GET", "/api/v1/quick/twilio-phone-number", AiEndpoints::newNumber);
        StandInServer.route("GET", "/api/v1/quick/twilio-send-sms", AiEndpoints::sendSms);
        StandInServer.route("POST", "/api/sms_log/mei_message_response", AiEndpoints::alertResponse);
    }

    // ---- Mei command -------------------------------------------------------------------------

    private static final Pattern IN_TIME = Pattern.compile("in (\\d+) (minute|minutes|min|hour|hours|day|days)");

    /** Reads the command text and answers in the family it asks for. */
    private static StandInServer.Response meiCommand(StandInServer.Request r) {
        JsonObject body = JsonParser.parseString(r.body).getAsJsonObject();
        String text = str(body, "text");
        String contact = str(body, "contact_hash");
        StandInServer.put("mei.command." + contact, text);
        String lower = text.toLowerCase(Locale.ROOT).trim();
        String hint = str(body, "command_hint");
        JsonObject out = new JsonObject();
        if (hint.equals("reminder") || lower.startsWith("remind")) {
            out.addProperty("family", "reminder");
            JsonObject rem = new JsonObject();
            LocalDateTime at = whenOf(lower);
            rem.addProperty("remind_at", at.format(LOCAL_ISO));
            rem.addProperty("text", stripLead(text, "remind me to", "remind me", "remind"));
            rem.addProperty("has_time", IN_TIME.matcher(lower).find());
            out.add("reminder", rem);
        } else if (lower.startsWith("cancel") || lower.startsWith("move")) {
            // "cancel the call tomorrow", "move the call tomorrow to in 2 hours": the event is
            // named by what follows the verb, up to " to ", and found at the time that part names.
            String[] parts = lower.split(" to ", 2);
            out.addProperty("family", "calendar");
            out.addProperty("action", lower.startsWith("cancel") ? "cancel" : "move");
            JsonObject target = new JsonObject();
            target.addProperty("when", whenOf(parts[0]).format(LOCAL_ISO));
            target.addProperty("title_hint", stripLead(text.split(" to ", 2)[0], "cancel the", "cancel", "move the", "move"));
            out.add("target", target);
            if (parts.length > 1) out.addProperty("new_start", whenOf(parts[1]).format(LOCAL_ISO));
        } else if (lower.startsWith("schedule") || lower.startsWith("meeting")) {
            out.addProperty("family", "calendar");
            out.addProperty("action", "create");
            JsonObject ev = new JsonObject();
            ev.addProperty("start_iso", whenOf(lower).format(LOCAL_ISO));
            ev.addProperty("duration_min", 30);
            ev.addProperty("title", stripLead(text, "schedule a", "schedule", "meeting"));
            ev.addProperty("type", lower.contains("call") ? "call" : "meeting");
            out.add("event", ev);
        } else if (lower.startsWith("remember") || lower.startsWith("teach")) {
            out.addProperty("family", "teach");
            JsonObject fact = new JsonObject();
            String factText = stripLead(text, "remember that", "remember", "teach");
            StandInServer.put("mei.teach." + contact, factText);
            fact.addProperty("id", "fact-" + StandInServer.get("mei.teach." + contact).size());
            fact.addProperty("text", factText);
            out.add("fact", fact);
            out.addProperty("scope", lower.contains("always") ? "global" : "contact");
        } else if (lower.startsWith("draft") || lower.startsWith("write") || lower.startsWith("reply")) {
            out.addProperty("family", "draft");
            out.addProperty("draft", replyTo(lastMessage(body), stripLead(text, "draft", "write", "reply")));
        } else {
            out.addProperty("family", "think");
            JsonArray messages = body.has("messages") ? body.getAsJsonArray("messages") : new JsonArray();
            out.addProperty("answer", "You asked: \"" + text + "\". The thread has " + messages.size()
                    + " message" + (messages.size() == 1 ? "" : "s")
                    + (messages.size() > 0 ? "; the last one says \"" + lastMessage(body) + "\"." : "."));
        }
        return StandInServer.Response.json(out.toString());
    }

    /** "in N minutes/hours/days" from now, "tomorrow" at 09:00, else one hour from now. */
    private static LocalDateTime whenOf(String lower) {
        LocalDateTime now = LocalDateTime.now().withSecond(0).withNano(0);
        Matcher m = IN_TIME.matcher(lower);
        if (m.find()) {
            long n = Long.parseLong(m.group(1));
            String unit = m.group(2);
            if (unit.startsWith("min")) return now.plusMinutes(n);
            if (unit.startsWith("hour")) return now.plusHours(n);
            return now.plusDays(n);
        }
        if (lower.contains("tomorrow")) return now.plusDays(1).withHour(9).withMinute(0);
        return now.plusHours(1);
    }

    // ---- Draft (smart compose) ---------------------------------------------------------------

    /** A reply to the contact's last message, in the wanted instructions, from the prompt. */
    private static StandInServer.Response draft(StandInServer.Request r) {
        JsonObject body = JsonParser.parseString(r.body).getAsJsonObject();
        StandInServer.put("mei.draft." + str(body, "contact_hash"), r.body);
        String draft = replyTo(lastMessage(body), str(body, "instructions"));
        JsonObject out = new JsonObject();
        out.addProperty("draft", draft);
        out.addProperty("credits_debited", !draft.isEmpty());
        return StandInServer.Response.json(out.toString());
    }

    private static String replyTo(String last, String instructions) {
        String base = last.isEmpty() ? "Hi!" : "About \"" + last + "\": sounds good to me.";
        return instructions.isEmpty() ? base : base + " (" + instructions.trim() + ")";
    }

    // ---- Profile facts -----------------------------------------------------------------------

    private static String factsKey(String user, String contact) {
        return "facts." + user + "." + contact;
    }

    /** The facts as the stored edits leave them. */
    private static StandInServer.Response getFacts(StandInServer.Request r) {
        Map<String, String> q = r.params();
        return StandInServer.Response.json(factsOf(q.getOrDefault("user_hash", ""), q.getOrDefault("contact_hash", "")).toString());
    }

    private static StandInServer.Response factsOp(StandInServer.Request r) {
        JsonObject body = JsonParser.parseString(r.body).getAsJsonObject();
        String op = str(body, "op");
        if (op.isEmpty()) return StandInServer.Response.status(400, "op missing");
        StandInServer.put(factsKey(str(body, "user_hash"), str(body, "contact_hash")), r.body);
        return StandInServer.Response.json("{\"ok\":true}");
    }

    /** Replays the stored ops in order: add/update/delete facts, basics, use in autopilot. */
    private static JsonObject factsOf(String user, String contact) {
        JsonObject basics = new JsonObject();
        JsonArray facts = new JsonArray();
        boolean useInAutopilot = true;
        int next = 1;
        for (String raw : StandInServer.get(factsKey(user, contact))) {
            JsonObject op = JsonParser.parseString(raw).getAsJsonObject();
            switch (str(op, "op")) {
                case "add_fact": {
                    JsonObject f = new JsonObject();
                    f.addProperty("id", "f" + next++);
                    f.addProperty("text", str(op, "text"));
                    f.addProperty("source", "user");
                    f.addProperty("active", true);
                    facts.add(f);
                    break;
                }
                case "update_fact":
                    for (JsonElement e : facts) {
                        if (str(e.getAsJsonObject(), "id").equals(str(op, "id"))) e.getAsJsonObject().addProperty("text", str(op, "text"));
                    }
                    break;
                case "delete_fact":
                    for (int i = facts.size() - 1; i >= 0; i--) {
                        if (str(facts.get(i).getAsJsonObject(), "id").equals(str(op, "id"))) facts.remove(i);
                    }
                    break;
                case "set_basics":
                    basics = op.getAsJsonObject("basics");
                    break;
                case "set_use_in_autopilot":
                    useInAutopilot = op.get("value").getAsBoolean();
                    break;
                default:
            }
        }
        // Facts Mei was taught through "@mei remember ..." show up as learnt facts.
        for (String taught : StandInServer.get("mei.teach." + contact)) {
            JsonObject f = new JsonObject();
            f.addProperty("id", "t" + next++);
            f.addProperty("text", taught);
            f.addProperty("source", "mei");
            f.addProperty("active", true);
            facts.add(f);
        }
        JsonObject out = new JsonObject();
        out.add("basics", basics);
        out.add("facts", facts);
        out.addProperty("use_in_autopilot", useInAutopilot);
        return out;
    }

    // ---- Autopilot ---------------------------------------------------------------------------

    private static StandInServer.Response success(JsonObject data) {
        JsonObject out = new JsonObject();
        out.addProperty("state", "Success");
        out.add("data", data);
        return StandInServer.Response.json(out.toString());
    }

    /** A per-contact document: POST stores the body, GET answers the last one stored (or {}); a contact's privacy layer comes as {rules, use_global, global}. */
    private static StandInServer.Response perContact(StandInServer.Request r, String key, String field) {
        Map<String, String> q = r.params();
        String user = q.getOrDefault("hashed_user_id", "");
        if (user.isEmpty()) return StandInServer.Response.status(401, "no user");
        JsonObject data = new JsonObject();
        if (r.method.equals("POST")) {
            JsonObject body = JsonParser.parseString(r.body).getAsJsonObject();
            StandInServer.put(key + "." + user + "." + str(body, "contact_hash"), r.body);
            data.add(field, body);
        } else {
            String contact = q.getOrDefault("contact_hash", "");
            List<String> saved = StandInServer.get(key + "." + user + "." + contact);
            JsonObject doc = saved.isEmpty() ? new JsonObject() : JsonParser.parseString(saved.get(saved.size() - 1)).getAsJsonObject();
            // a contact's layer is answered as {rules, use_global, global}: its own rules, whether it
            // follows the user's global document, and that document beside it as its reference
            List<String> global = StandInServer.get(key + "." + user + ".");
            if (field.equals("privacyLayer") && !contact.isEmpty()) {
                JsonObject layer = new JsonObject();
                if (doc.has("use_global")) layer.add("use_global", doc.remove("use_global"));
                layer.add("rules", doc);
                if (!global.isEmpty()) layer.add("global", JsonParser.parseString(global.get(global.size() - 1)));
                doc = layer;
            }
            data.add(field, doc);
        }
        return success(data);
    }

    private static StandInServer.Response faqKnowledge(StandInServer.Request r) {
        Map<String, String> q = r.params();
        String key = "autopilot.faq." + q.getOrDefault("hashed_user_id", "");
        JsonObject knowledge = new JsonObject();
        if (r.method.equals("POST")) {
            JsonObject body = JsonParser.parseString(r.body).getAsJsonObject();
            String id = str(body, "id");
            if (id.isEmpty()) id = "qa" + (StandInServer.get(key).size() + 1);
            body.addProperty("id", id);
            StandInServer.put(key, body.toString());
            knowledge.addProperty("id", id);
            knowledge.addProperty("status", "saved");
        } else if (r.method.equals("DELETE")) {
            JsonObject gone = new JsonObject();
            gone.addProperty("id", q.getOrDefault("id", ""));
            gone.addProperty("deleted", true);
            StandInServer.put(key, gone.toString());
            knowledge.addProperty("status", "deleted");
        } else {
            knowledge.add("knowledge", latestById(StandInServer.get(key)));
        }
        JsonObject data = new JsonObject();
        data.add("faqKnowledge", knowledge);
        return success(data);
    }

    /** Escalations are the questions contacts asked that no FAQ answered; resolving one stores the answer as FAQ. */
    private static StandInServer.Response faqEscalations(StandInServer.Request r) {
        Map<String, String> q = r.params();
        String user = q.getOrDefault("hashed_user_id", "");
        JsonObject esc = new JsonObject();
        if (r.method.equals("POST")) {
            JsonObject body = JsonParser.parseString(r.body).getAsJsonObject();
            StandInServer.put("autopilot.resolved." + user, str(body, "id"));
            JsonObject qa = new JsonObject();
            qa.addProperty("id", "esc-" + str(body, "id"));
            qa.addProperty("question", questionOf(user, str(body, "id")));
            qa.addProperty("answer", str(body, "answer"));
            qa.addProperty("source", "escalation");
            StandInServer.put("autopilot.faq." + user, qa.toString());
            esc.addProperty("status", "resolved");
        } else {
            JsonArray list = new JsonArray();
            List<String> resolved = StandInServer.get("autopilot.resolved." + user);
            List<String> asked = StandInServer.get("autopilot.asked." + user);
            for (int i = 0; i < asked.size(); i++) {
                String id = "q" + (i + 1);
                if (resolved.contains(id)) continue;
                JsonObject e = new JsonObject();
                e.addProperty("id", id);
                e.addProperty("question", asked.get(i));
                list.add(e);
            }
            esc.add("escalations", list);
        }
        JsonObject data = new JsonObject();
        data.add("faqEscalations", esc);
        return success(data);
    }

    private static String questionOf(String user, String id) {
        List<String> asked = StandInServer.get("autopilot.asked." + user);
        int i = id.startsWith("q") ? Integer.parseInt(id.substring(1)) - 1 : -1;
        return i >= 0 && i < asked.size() ? asked.get(i) : "";
    }

    /**
     * An autopilot reply: a stored FAQ answer whose question shares a word with the incoming
     * message, else a reply to it; a question with no FAQ answer becomes an escalation.
     */
    private static StandInServer.Response autopilotReply(StandInServer.Request r) {
        Map<String, String> q = r.params();
        String user = q.getOrDefault("hashed_user_id", "");
        JsonObject body = JsonParser.parseString(r.body).getAsJsonObject();
        String incoming = str(body, "incoming_message");
        String reply = null;
        for (JsonElement e : latestById(StandInServer.get("autopilot.faq." + user))) {
            JsonObject qa = e.getAsJsonObject();
            for (String word : str(qa, "question").toLowerCase(Locale.ROOT).split("\\W+")) {
                if (word.length() > 3 && incoming.toLowerCase(Locale.ROOT).contains(word)) reply = str(qa, "answer");
            }
        }
        if (reply == null && incoming.trim().endsWith("?")) StandInServer.put("autopilot.asked." + user, incoming.trim());
        if (reply == null) reply = replyTo(incoming, "");
        StandInServer.put("autopilot.reply." + str(body, "contact_hash"), reply);
        JsonObject out = new JsonObject();
        out.addProperty("state", "Success");
        out.addProperty("reply", reply);
        return StandInServer.Response.json(out.toString());
    }

    private static JsonArray latestById(List<String> entries) {
        Map<String, JsonObject> byId = new java.util.LinkedHashMap<>();
        for (String raw : entries) {
            JsonObject o = JsonParser.parseString(raw).getAsJsonObject();
            if (o.has("deleted")) byId.remove(str(o, "id"));
            else byId.put(str(o, "id"), o);
        }
        JsonArray out = new JsonArray();
        byId.values().forEach(out::add);
        return out;
    }

    // ---- Twilio numbers ----------------------------------------------------------------------

    private static StandInServer.Response myNumbers(StandInServer.Request r) {
        String user = r.params().getOrDefault("hashed_user_id", "");
        if (user.isEmpty()) return StandInServer.Response.status(401, "no user");
        JsonArray numbers = new JsonArray();
        for (String n : StandInServer.get("twilio.numbers." + user)) {
            JsonObject o = new JsonObject();
            o.addProperty("phoneNumber", n);
            o.addProperty("friendlyName", friendly(n));
            o.addProperty("isoCountry", "US");
            JsonObject caps = new JsonObject();
            caps.addProperty("sms", true);
            caps.addProperty("mms", true);
            caps.addProperty("voice", false);
            o.add("capabilities", caps);
            numbers.add(o);
        }
        JsonObject data = new JsonObject();
        data.add("numbers", numbers);
        return success(data);
    }

    /** A new number for the user, derived from the user and how many numbers it already has. */
    private static StandInServer.Response newNumber(StandInServer.Request r) {
        String user = r.params().getOrDefault("hashed_user_id", "");
        if (user.isEmpty()) return StandInServer.Response.status(401, "no user");
        int count = StandInServer.get("twilio.numbers." + user).size();
        String number = String.format(Locale.ROOT, "+1555%03d%04d", Math.abs(user.hashCode()) % 1000, count + 1);
        StandInServer.put("twilio.numbers." + user, number);
        JsonObject in = new JsonObject();
        JsonObject pn = new JsonObject();
        pn.addProperty("rawNumber", number);
        in.add("phoneNumber", pn);
        in.addProperty("friendlyName", friendly(number));
        in.addProperty("sid", "PN" + Integer.toHexString((user + number).hashCode()));
        in.addProperty("status", "in-use");
        JsonObject data = new JsonObject();
        data.add("incomingPhoneNumber", in);
        return success(data);
    }

    private static StandInServer.Response sendSms(StandInServer.Request r) {
        Map<String, String> q = r.params();
        String user = q.getOrDefault("hashed_user_id", "");
        String from = q.getOrDefault("from_phone_number", "");
        if (!StandInServer.get("twilio.numbers." + user).contains(from)) return StandInServer.Response.status(403, "not your number");
        String to = q.getOrDefault("to_phone_number", "");
        String text = q.getOrDefault("body", "");
        StandInServer.put("twilio.sent." + from, to + "|" + text);
        JsonObject m = new JsonObject();
        m.addProperty("body", text);
        m.addProperty("to", to);
        JsonObject pn = new JsonObject();
        pn.addProperty("rawNumber", from);
        m.add("from", pn);
        m.addProperty("direction", "outbound-api");
        m.addProperty("status", "queued");
        // Segments are counted at 160 characters each here, while Twilio splits a longer GSM-7
        // message into 153-character segments and counts UCS-2 text at 70 and 67 characters, so
        // its count can be higher: 310 plain characters give 2 here and 3 there.
        m.addProperty("numSegments", String.valueOf(Math.max(1, (text.length() + 159) / 160)));
        m.addProperty("sid", "SM" + Integer.toHexString((from + to + text).hashCode()));
        JsonObject data = new JsonObject();
        data.add("message", m);
        return success(data);
    }

    private static String friendly(String e164) {
        String d = e164.replaceAll("\\D", "");
        if (d.length() != 11) return e164;
        return "(" + d.substring(1, 4) + ") " + d.substring(4, 7) + "-" + d.substring(7);
    }

    // ---- Mei alert answers -------------------------------------------------------------------

    /** Stores the answer to a Mei alert card; an answered one (status 2) is done, any other comes back one day later. */
    private static StandInServer.Response alertResponse(StandInServer.Request r) {
        Map<String, String> p = r.params();
        String id = p.getOrDefault("mei_message_id", p.getOrDefault("message_id", ""));
        StandInServer.put("mei.alert.responses", r.body);
        boolean answered = "2".equals(p.get("response_status"));
        JsonObject out = new JsonObject();
        out.addProperty("message_id", id);
        out.addProperty("display_timestamp", answered ? 0L : System.currentTimeMillis() + 86_400_000L);
        return StandInServer.Response.json(out.toString());
    }

    // ---- helpers -----------------------------------------------------------------------------

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static String lastMessage(JsonObject body) {
        if (!body.has("messages")) return "";
        JsonArray messages = body.getAsJsonArray("messages");
        for (int i = messages.size() - 1; i >= 0; i--) {
            JsonObject m = messages.get(i).getAsJsonObject();
            if (!"assistant".equals(str(m, "role"))) return str(m, "content");
        }
        return "";
    }

    private static String stripLead(String text, String... leads) {
        String t = text.trim();
        for (String lead : leads) {
            if (t.toLowerCase(Locale.ROOT).startsWith(lead)) {
                t = t.substring(lead.length()).trim();
                break;
            }
        }
        return t.replaceAll("\\s*\\b(in \\d+ \\w+|tomorrow)\\b\\s*", " ").trim();
    }
}
