/*
 * Part A's endpoints of the stand-in server (see StandInServer): the phone-number login. A code is
 * made for the number and kept (a real server texts it to the phone; a test reads it with
 * StandInServer.get("login_code:" + number)); the right code answers the user's ids, derived from
 * the number, and the same number always gets the same user.
 */
package standin;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;
import java.util.Random;

final class PartAEndpoints {
    private static final String SMS_LOG = "/api/sms_log/";
    private static final Random RANDOM = new Random();

    private PartAEndpoints() {}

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
            return StandInServer.Response.json(new JSONObject()
                    .put("user_id", Integer.parseInt(hash.substring(0, 7), 16))
                    .put("hashed_user_id", hash.toUpperCase())
                    .put("encrypted_user_id", sha256("encrypted:" + number))
                    .toString());
        });
    }

    static String sha256(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
