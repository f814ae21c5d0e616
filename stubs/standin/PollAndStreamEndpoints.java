/*
 * Stand-in endpoints for the stream feed and polls: creating a poll, listing a user's
 * polls, fetching a poll to answer, posting answers, the results computed from those answers,
 * moderation, winners, follow-on conversation requests and, once one is accepted, the other
 * side's contact; the feed services and the news search feed. Everything is kept in the stand-in server's store and every answer is computed
 * from what was posted.
 */
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class PollAndStreamEndpoints {
    /** Where the app's poll calls go: R.string.domain + this. */
    static final String API = "/api/sms_log/";

    private PollAndStreamEndpoints() {}

    static void register() {
        StandInServer.route("POST", API + "create_poll", PollAndStreamEndpoints::createPoll);
        StandInServer.route("GET", API + "get_poll_list_for_user", PollAndStreamEndpoints::pollList);
        StandInServer.route("*", API + "get_poll", PollAndStreamEndpoints::poll);
        StandInServer.route("POST", API + "set_poll_answers", PollAndStreamEndpoints::answers);
        StandInServer.route("GET", API + "get_poll_results", PollAndStreamEndpoints::results);
        StandInServer.route("GET", API + "get_poll_moderation", PollAndStreamEndpoints::results);
        StandInServer.route("POST", API + "set_poll_moderation", PollAndStreamEndpoints::moderate);
        StandInServer.route("POST", API + "set_poll_winners", PollAndStreamEndpoints::winners);
        StandInServer.route("GET", API + "get_poll_tweet", PollAndStreamEndpoints::tweet);
        StandInServer.route("POST", API + "change_follow_on_discussion_status", PollAndStreamEndpoints::discussionStatus);
        StandInServer.route("POST", API + "initiate_poll_follow_on_discussion", PollAndStreamEndpoints::followOn);
        StandInServer.route("*", API + "get_follow_on_discussions_poll_list_for_user", PollAndStreamEndpoints::discussions);
        StandInServer.route("GET", "/api/v1/quick/feed_services", PollAndStreamEndpoints::feed);
        StandInServer.route("GET", "/api/v1/quick/get-follow-contact-details", PollAndStreamEndpoints::followContact);
        StandInServer.route("GET", "/news/rss/search/section/q/", PollAndStreamEndpoints::news);
        // the user's settings; the follow-on opt-in decides whether poll creators may ask them to talk on
        StandInServer.route("POST", API + "update_user_state", r -> {
            StandInServer.put("follow_on_opt_in:" + user(fields(r)), fields(r).getOrDefault("follow_on_discussion_polling", "false"));
            return StandInServer.Response.json("{\"result\":\"SUCCESS\"}");
        });
    }

    /** The fields of a form or multipart body and the query; a file part gives its text. */
    static Map<String, String> fields(StandInServer.Request r) throws Exception {
        Map<String, String> out = new LinkedHashMap<>(r.params());
        String type = r.headers.getOrDefault("content-type", "");
        int b = type.indexOf("boundary=");
        if (type.startsWith("multipart/") && b >= 0) {
            String boundary = "--" + type.substring(b + 9).replace("\"", "").trim();
            for (String part : r.body.split(java.util.regex.Pattern.quote(boundary))) {
                int head = part.indexOf("\r\n\r\n");
                int name = part.indexOf("name=\"");
                if (head < 0 || name < 0 || name > head) continue;
                String key = part.substring(name + 6, part.indexOf('"', name + 6));
                String value = part.substring(head + 4);
                if (value.endsWith("\r\n")) value = value.substring(0, value.length() - 2);
                out.put(key, value);
            }
        }
        return out;
    }

    static String user(Map<String, String> f) throws Exception {
        return f.getOrDefault("user_id", "");
    }

    static JSONObject stored(String key) throws Exception {
        List<String> all = StandInServer.get(key);
        return all.isEmpty() ? null : new JSONObject(all.get(all.size() - 1));
    }

    static JSONObject pollById(long id) throws Exception {
        return stored("poll:" + id);
    }

    static void save(JSONObject poll) throws Exception {
        StandInServer.put("poll:" + poll.getLong("poll_id"), poll.toString());
    }

    /** Stores the poll with ids given to it, its questions and choices; it waits for a moderator ("pending_approval"). */
    static StandInServer.Response createPoll(StandInServer.Request r) throws Exception {
        Map<String, String> f = fields(r);
        String file = f.get("json_file");
        if (file == null || file.isEmpty()) return StandInServer.Response.json("{\"result\":\"FAILED\",\"error\":\"No questions were sent\"}");
        JSONArray questions = new JSONObject(file).getJSONArray("questions");
        long pollId = StandInServer.get("polls").size() + 1;
        JSONObject poll = new JSONObject();
        poll.put("poll_id", pollId);
        poll.put("title", f.getOrDefault("questionnaire_title", ""));
        poll.put("creator", user(f));
        poll.put("campaign_type", f.getOrDefault("campaign_type", "poll"));
        poll.put("is_sms_poll", Boolean.parseBoolean(f.getOrDefault("is_sms_poll", "false")));
        poll.put("minimum_responses_required", f.getOrDefault("minimum_responses_required", "0"));
        poll.put("credits_per_response", f.getOrDefault("credits_per_response", "0"));
        poll.put("bid_type", f.getOrDefault("bid_type", "general"));
        poll.put("status", "pending_approval");
        poll.put("created_date", java.time.LocalDate.now().toString());
        long choiceId = 1;
        for (int i = 0; i < questions.length(); i++) {
            JSONObject q = questions.getJSONObject(i);
            q.put("question_id", pollId * 100 + i + 1);
            if (!q.has("question_order")) q.put("question_order", i + 1);
            JSONArray choices = q.optJSONArray("choices");
            if (choices == null) q.put("choices", choices = new JSONArray());
            for (int c = 0; c < choices.length(); c++) choices.getJSONObject(c).put("choice_id", pollId * 1000 + choiceId++);
        }
        poll.put("questions", questions);
        save(poll);
        StandInServer.put("polls", String.valueOf(pollId));
        return StandInServer.Response.json(new JSONObject().put("result", "SUCCESS").put("poll_id", pollId).toString());
    }

    /** The answers given to a poll, one JSON object per answer, each with its respondent. */
    static JSONArray answersOf(long pollId) throws Exception {
        JSONArray out = new JSONArray();
        for (String a : StandInServer.get("answers:" + pollId)) out.put(new JSONObject(a));
        return out;
    }

    static int respondents(long pollId) throws Exception {
        java.util.Set<String> users = new java.util.HashSet<>();
        JSONArray all = answersOf(pollId);
        for (int i = 0; i < all.length(); i++) users.add(all.getJSONObject(i).optString("user_id"));
        return users.size();
    }

    /** A moderator is a user whose hashed id was put under "moderators". */
    static boolean moderator(String user) {
        return StandInServer.get("moderators").contains(user);
    }

    /** Whether the user last opted into follow-on conversations (update_user_state). */
    static boolean optedIn(String user) {
        List<String> all = StandInServer.get("follow_on_opt_in:" + user);
        return !all.isEmpty() && Boolean.parseBoolean(all.get(all.size() - 1));
    }

    /** The user's polls: those they created, those they answered and, for a moderator, those waiting for one. */
    static StandInServer.Response pollList(StandInServer.Request r) throws Exception {
        String user = user(r.params());
        JSONArray list = new JSONArray();
        for (String id : StandInServer.get("polls")) {
            JSONObject p = pollById(Long.parseLong(id));
            boolean created = p.optString("creator").equals(user);
            boolean answered = false;
            JSONArray all = answersOf(p.getLong("poll_id"));
            for (int i = 0; i < all.length(); i++) answered |= all.getJSONObject(i).optString("user_id").equals(user);
            boolean moderating = !created && !answered && moderator(user) && p.optString("status").equals("pending_approval");
            if (!created && !answered && !moderating) continue;
            list.put(new JSONObject().put("poll_id", p.getLong("poll_id")).put("title", p.optString("title"))
                    .put("status", p.optString("status")).put("campaign_type", p.optString("campaign_type"))
                    .put("is_sms_poll", p.optBoolean("is_sms_poll")).put("created_date", p.optString("created_date"))
                    .put("creator_or_respondent", created ? "creator" : moderating ? "moderator" : "respondent")
                    .put("number_of_respondents", respondents(p.getLong("poll_id"))));
        }
        return StandInServer.Response.json(new JSONObject().put("poll_list", list).toString());
    }

    /** A poll to answer, in the form the answering screens read (a question with choices is "multiple_choice", else "text"). */
    static StandInServer.Response poll(StandInServer.Request r) throws Exception {
        Map<String, String> f = fields(r);
        JSONObject p = pollById(Long.parseLong(f.getOrDefault("poll_id", "0")));
        if (p == null) return StandInServer.Response.status(404, "No such poll");
        JSONArray questions = new JSONArray(p.getJSONArray("questions").toString());
        for (int i = 0; i < questions.length(); i++) {
            JSONObject q = questions.getJSONObject(i);
            q.put("question_type", q.getJSONArray("choices").length() > 0 ? "multiple_choice" : "text");
        }
        return StandInServer.Response.json(new JSONObject().put("poll_id", p.getLong("poll_id"))
                .put("poll_title", p.optString("title")).put("credits_per_response", p.optString("credits_per_response"))
                .put("questions", questions).toString());
    }

    /** Stores each answer posted (a json_file of answers, or one typed answer in form fields). */
    static StandInServer.Response answers(StandInServer.Request r) throws Exception {
        Map<String, String> f = fields(r);
        long pollId = Long.parseLong(f.getOrDefault("poll_id", "0"));
        if (pollById(pollId) == null) return StandInServer.Response.json("{\"error\":\"This poll is no longer open\"}");
        int stored = 0;
        if (f.containsKey("json_file")) {
            String file = f.get("json_file").trim();
            JSONArray list = file.startsWith("[") ? new JSONArray(file) : new JSONObject(file).optJSONArray("answers");
            for (int i = 0; list != null && i < list.length(); i++, stored++) {
                StandInServer.put("answers:" + pollId, list.getJSONObject(i).put("user_id", user(f)).toString());
            }
        }
        if (f.containsKey("choice_text")) {
            stored++;
            StandInServer.put("answers:" + pollId, new JSONObject().put("user_id", user(f)).put("choice_id", -1)
                    .put("question_id", Long.parseLong(f.getOrDefault("question_id", "0")))
                    .put("answer_text", f.get("choice_text")).put("status", "answered").toString());
        }
        return StandInServer.Response.json(new JSONObject().put("result", "SUCCESS").put("answers_stored", stored).toString());
    }

    /**
     * The poll's questions with each choice's count and share of the answers, and the typed answers;
     * a question with choices is "choice" here, as the results screens name it, else "text".
     */
    static JSONObject result(long pollId) throws Exception {
        JSONObject p = pollById(pollId);
        JSONArray answers = answersOf(pollId);
        JSONArray questions = new JSONArray(p.getJSONArray("questions").toString());
        java.util.Set<String> winners = new java.util.HashSet<>(StandInServer.get("winners:" + pollId));
        for (int i = 0; i < questions.length(); i++) {
            JSONObject q = questions.getJSONObject(i);
            long qid = q.getLong("question_id");
            int total = 0;
            JSONArray text = new JSONArray();
            for (int a = 0; a < answers.length(); a++) {
                JSONObject ans = answers.getJSONObject(a);
                if (ans.optLong("question_id") != qid || !"answered".equals(ans.optString("status", "answered"))) continue;
                total++;
                if (ans.optLong("choice_id", -1) == -1) {
                    long answerId = pollId * 100000 + a;
                    text.put(new JSONObject().put("answer_id", answerId).put("answer_text", ans.optString("answer_text"))
                            .put("hashed_user_id", ans.optString("user_id")).put("winner", winners.contains("-1:" + answerId))
                            .put("allow_conversation", optedIn(ans.optString("user_id"))));
                }
            }
            JSONArray choices = q.getJSONArray("choices");
            for (int c = 0; c < choices.length(); c++) {
                JSONObject ch = choices.getJSONObject(c);
                int count = 0;
                JSONArray who = new JSONArray();
                for (int a = 0; a < answers.length(); a++) {
                    JSONObject ans = answers.getJSONObject(a);
                    if (ans.optLong("question_id") == qid && ans.optLong("choice_id") == ch.getLong("choice_id")
                            && "answered".equals(ans.optString("status", "answered"))) {
                        count++;
                        who.put(new JSONObject().put("answer_id", pollId * 100000 + a).put("hashed_user_id", ans.optString("user_id"))
                                .put("allow_conversation", optedIn(ans.optString("user_id"))));
                    }
                }
                ch.put("choiceCount", count).put("sum", count).put("respondents", who)
                        .put("choicePercent", total == 0 ? 0.0 : count * 100.0 / total)
                        .put("winner", winners.contains(ch.getLong("choice_id") + ":"));
            }
            q.put("text_answers", text).put("question_number_of_respondents", String.valueOf(total))
                    .put("question_type", choices.length() > 0 ? "choice" : "text");
        }
        return new JSONObject().put("poll_id", pollId).put("title", p.optString("title")).put("status", p.optString("status"))
                .put("is_sms_poll", p.optBoolean("is_sms_poll")).put("created_date", p.optString("created_date"))
                .put("minimum_responses_required", p.optString("minimum_responses_required"))
                .put("credits_per_response", p.optString("credits_per_response")).put("result_type", "detailed")
                .put("bid_type", p.optString("bid_type", "general")).put("winners_rewarded", !winners.isEmpty())
                .put("number_of_respondents", respondents(pollId)).put("questions", questions);
    }

    static StandInServer.Response results(StandInServer.Request r) throws Exception {
        long pollId = Long.parseLong(r.params().getOrDefault("poll_id", "0"));
        if (pollById(pollId) == null) return StandInServer.Response.json("{\"error\":\"No such poll\"}");
        return StandInServer.Response.json(result(pollId).toString());
    }

    /** A moderator opens (approve_and_open, approve_and_open_test) or rejects a poll. */
    static StandInServer.Response moderate(StandInServer.Request r) throws Exception {
        Map<String, String> f = fields(r);
        if (!moderator(user(f))) return StandInServer.Response.json("{\"error\":\"Only a moderator decides a poll\"}");
        JSONObject p = pollById(Long.parseLong(f.getOrDefault("poll_id", "0")));
        if (p == null) return StandInServer.Response.json("{\"error\":\"No such poll\"}");
        String decision = f.getOrDefault("decision", "");
        if (decision.equals("reject")) p.put("status", "rejected").put("rejection_reason", f.getOrDefault("rejection_reason", ""));
        else if (decision.startsWith("approve_and_open")) p.put("status", "open");
        else return StandInServer.Response.json("{\"error\":\"Unknown decision\"}");
        save(p);
        return StandInServer.Response.json(new JSONObject().put("result", "SUCCESS").put("status", p.getString("status")).toString());
    }

    /** Marks the posted choices or typed answers as the poll's winners. */
    static StandInServer.Response winners(StandInServer.Request r) throws Exception {
        Map<String, String> f = fields(r);
        long pollId = Long.parseLong(f.getOrDefault("poll_id", "0"));
        JSONObject p = pollById(pollId);
        if (p == null || !p.optString("creator").equals(user(f))) return StandInServer.Response.json("{\"result\":\"FAILED\",\"error\":\"Only the poll's creator sets its winners\"}");
        JSONArray list = new JSONObject(f.getOrDefault("json_file", "{}")).optJSONArray("winners");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject w = list.getJSONObject(i);
            long choice = w.optLong("choice_id", -1);
            StandInServer.put("winners:" + pollId, choice == -1 ? "-1:" + w.optLong("answer_id") : choice + ":");
        }
        return StandInServer.Response.json("{\"result\":\"SUCCESS\"}");
    }

    /** Records a request to talk on with a respondent; it waits for the respondent's answer. */
    static StandInServer.Response followOn(StandInServer.Request r) throws Exception {
        Map<String, String> f = fields(r);
        if (pollById(Long.parseLong(f.getOrDefault("poll_id", "0"))) == null) return StandInServer.Response.json("{\"error\":\"No such poll\"}");
        JSONObject p = pollById(Long.parseLong(f.get("poll_id")));
        JSONObject d = new JSONObject().put("poll_id", p.getLong("poll_id")).put("poll_title", p.optString("title"))
                .put("creator_user_id", user(f)).put("recipient_user_id", f.getOrDefault("recipient_user_id", ""))
                .put("recipient_nickname", f.getOrDefault("recipient_nickname", ""))
                .put("created_date", java.time.LocalDate.now().toString()).put("follow_on_discussion_status", "pending_recipient_approval");
        StandInServer.put("discussions", d.toString());
        return StandInServer.Response.json(new JSONObject().put("status", "SUCCESS")
                .put("message", "Your request was sent. You can talk once they accept.").toString());
    }

    /** The follow-on conversations the user asked for or was asked to. */
    static StandInServer.Response discussions(StandInServer.Request r) throws Exception {
        String user = user(fields(r));
        JSONArray list = new JSONArray();
        Map<String, String> latest = new LinkedHashMap<>();
        for (String s : StandInServer.get("discussions")) {
            JSONObject d = new JSONObject(s);
            latest.put(d.optString("poll_id") + "/" + d.optString("recipient_user_id"), s);
        }
        for (String s : latest.values()) {
            JSONObject d = new JSONObject(s);
            if (d.optString("creator_user_id").equals(user)) list.put(new JSONObject(s).put("creator_or_recipient", "creator"));
            else if (d.optString("recipient_user_id").equals(user)) list.put(new JSONObject(s).put("creator_or_recipient", "recipient"));
        }
        return StandInServer.Response.json(new JSONObject().put("conversation_list", list).toString());
    }

    /** A short post announcing the poll: its title, first question and number of answers so far. */
    static StandInServer.Response tweet(StandInServer.Request r) throws Exception {
        long pollId = Long.parseLong(r.params().getOrDefault("poll_id", "0"));
        JSONObject p = pollById(pollId);
        if (p == null) return StandInServer.Response.json("{\"error\":\"No such poll\"}");
        JSONArray qs = p.getJSONArray("questions");
        String question = qs.length() == 0 ? "" : qs.getJSONObject(0).optString("question_text");
        String text = p.optString("title") + ": " + question + " (" + respondents(pollId) + " answers so far)";
        return StandInServer.Response.json(new JSONObject().put("tweet", text.length() > 280 ? text.substring(0, 280) : text).toString());
    }

    /** The recipient accepts ("approve") or declines ("reject") a follow-on conversation; either side may end it. */
    static StandInServer.Response discussionStatus(StandInServer.Request r) throws Exception {
        Map<String, String> f = fields(r);
        String wanted = f.getOrDefault("status", "");
        String user = user(f);
        List<String> all = StandInServer.get("discussions");
        for (int i = all.size() - 1; i >= 0; i--) {
            JSONObject d = new JSONObject(all.get(i));
            if (!d.optString("poll_id").equals(f.get("poll_id")) || !d.optString("recipient_user_id").equals(f.get("recipient_user_id"))) continue;
            boolean recipient = user.equals(d.optString("recipient_user_id"));
            String status;
            if (wanted.equals("approve") && recipient) status = "active";
            else if (wanted.equals("reject") && recipient) status = "recipient_declined";
            else if (wanted.equals("end")) status = recipient ? "recipient_ended_conversation" : "creator_ended_conversation";
            else return StandInServer.Response.json(new JSONObject().put("status", "FAILED").put("message", "Only the respondent can answer this request").toString());
            StandInServer.put("discussions", d.put("follow_on_discussion_status", status).toString());
            return StandInServer.Response.json(new JSONObject().put("status", "SUCCESS").put("message", status).toString());
        }
        return StandInServer.Response.json(new JSONObject().put("status", "FAILED").put("message", "No such conversation request").toString());
    }

    /**
     * The other side of an active follow-on conversation as a contact (errorCode 119), known by the
     * number it signed in with; 4 when that user never signed in or the two have no active one.
     */
    static StandInServer.Response followContact(StandInServer.Request r) throws Exception {
        String me = r.params().getOrDefault("hashed_user_id", ""), other = r.params().getOrDefault("hashed_recipient_id", "");
        String status = "";
        for (String s : StandInServer.get("discussions")) {
            JSONObject d = new JSONObject(s);
            String creator = d.optString("creator_user_id"), recipient = d.optString("recipient_user_id");
            if ((creator.equals(me) && recipient.equals(other)) || (creator.equals(other) && recipient.equals(me))) status = d.optString("follow_on_discussion_status");
        }
        List<String> numbers = StandInServer.get("number_of:" + other.toUpperCase());
        JSONObject fail = new JSONObject().put("state", "Fail").put("message", "Invalid User").put("data", "").put("errorCode", 4);
        if (numbers.isEmpty() || !status.equals("active")) return StandInServer.Response.json(fail.toString());
        String number = numbers.get(numbers.size() - 1), now = String.valueOf(System.currentTimeMillis());
        JSONObject user = new JSONObject().put("userID", Integer.parseInt(AccountEndpoints.sha256(number).substring(0, 7), 16))
                .put("activeUser", 1).put("status", 1).put("publicKey", "").put("createdAt", now).put("updatedAt", now)
                .put("isDMEnabled", true).put("userIdHash", other).put("number", number);
        return StandInServer.Response.json(new JSONObject().put("state", "Success").put("message", "").put("errorCode", 119)
                .put("data", new JSONObject().put("user", user).toString()).toString());
    }

    /** A feed service's answer in the app's envelope: state, message, data and errorCode (121 = found). */
    static StandInServer.Response envelope(Object result) throws Exception {
        JSONObject r = new JSONObject().put("message", "").put("errorCode", result == null ? 0 : 121)
                .put("state", result == null ? "Fail" : "Success")
                .put("data", result == null ? "" : new JSONObject().put("result", result).toString());
        return StandInServer.Response.json(r.toString());
    }

    /**
     * "wolfram" answers an arithmetic query with its value; "google_search" answers with the stored
     * polls whose title or questions share a word with the query. Anything else finds nothing.
     */
    static StandInServer.Response feed(StandInServer.Request r) throws Exception {
        Map<String, String> f = r.params();
        String query = f.getOrDefault("feed_query", "").trim();
        String service = f.getOrDefault("feed_service", "");
        if (service.equals("wolfram")) {
            if (!query.matches("[0-9 .+*/()^-]+") || !query.matches(".*[0-9].*")) return envelope(null);
            try {
                double v = new Arith(query.replace(" ", "")).parse();
                return envelope(v == Math.rint(v) && Math.abs(v) < 1e15 ? String.valueOf((long) v) : String.valueOf(v));
            } catch (RuntimeException e) {
                return envelope(null);
            }
        }
        if (service.equals("google_search")) {
            java.util.Set<String> words = new java.util.HashSet<>();
            for (String w : query.toLowerCase().split("\\W+")) if (w.length() > 3) words.add(w);
            JSONArray cards = new JSONArray();
            for (String id : StandInServer.get("polls")) {
                JSONObject p = pollById(Long.parseLong(id));
                String text = (p.optString("title") + " " + p.getJSONArray("questions")).toLowerCase();
                for (String w : words) {
                    if (text.contains(w)) {
                        cards.put(new JSONObject().put("isSuccess", true).put("title", p.optString("title"))
                                .put("content", p.getJSONArray("questions").getJSONObject(0).optString("question_text"))
                                .put("footer", "Poll #" + p.getLong("poll_id")));
                        break;
                    }
                }
            }
            return envelope(cards.length() == 0 ? null : cards.toString());
        }
        return envelope(null);
    }

    /**
     * The news search (the path's query, "+"-joined, then "+when:7d") as an RSS feed of the items put
     * under "news" (JSON: title, link, source, description, pubDate) that share a word with the query.
     */
    static StandInServer.Response news(StandInServer.Request r) throws Exception {
        String query = r.path.substring(r.path.indexOf("/q/") + 3).replace('+', ' ').replace("when:7d", "");
        java.util.Set<String> words = new java.util.HashSet<>();
        for (String w : query.toLowerCase().split("\\W+")) if (w.length() > 3) words.add(w);
        StringBuilder rss = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><rss version=\"2.0\"><channel><title>")
                .append(xml(query.trim())).append("</title>");
        String now = java.time.format.DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", java.util.Locale.ENGLISH)
                .format(java.time.ZonedDateTime.now(java.time.ZoneOffset.UTC));
        for (String s : StandInServer.get("news")) {
            JSONObject n = new JSONObject(s);
            String text = (n.optString("title") + " " + n.optString("description")).toLowerCase();
            if (words.stream().noneMatch(text::contains)) continue;
            rss.append("<item><title>").append(xml(n.optString("title"))).append("</title><link>").append(xml(n.optString("link")))
                    .append("</link><pubDate>").append(xml(n.optString("pubDate", now))).append("</pubDate><source>")
                    .append(xml(n.optString("source"))).append("</source><description>")
                    .append(xml(n.optString("description", n.optString("title")))).append("</description></item>");
        }
        return new StandInServer.Response(200, "application/rss+xml", rss.append("</channel></rss>").toString());
    }

    static String xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** Evaluates + - * / ^ and parentheses over numbers. */
    static final class Arith {
        private final String s;
        private int i;

        Arith(String s) {
            this.s = s;
        }

        double parse() {
            double v = sum();
            if (i != s.length()) throw new IllegalArgumentException(s);
            return v;
        }

        private double sum() {
            double v = product();
            while (i < s.length() && (s.charAt(i) == '+' || s.charAt(i) == '-')) v = s.charAt(i++) == '+' ? v + product() : v - product();
            return v;
        }

        private double product() {
            double v = power();
            while (i < s.length() && (s.charAt(i) == '*' || s.charAt(i) == '/')) v = s.charAt(i++) == '*' ? v * power() : v / power();
            return v;
        }

        private double power() {
            double v = unary();
            if (i < s.length() && s.charAt(i) == '^') {
                i++;
                v = Math.pow(v, power());
            }
            return v;
        }

        private double unary() {
            if (i < s.length() && s.charAt(i) == '-') {
                i++;
                return -unary();
            }
            if (i < s.length() && s.charAt(i) == '(') {
                i++;
                double v = sum();
                if (i >= s.length() || s.charAt(i++) != ')') throw new IllegalArgumentException(s);
                return v;
            }
            int start = i;
            while (i < s.length() && (Character.isDigit(s.charAt(i)) || s.charAt(i) == '.')) i++;
            return Double.parseDouble(s.substring(start, i));
        }
    }
}
