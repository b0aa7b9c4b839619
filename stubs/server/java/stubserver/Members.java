/*
 * Every LBMS command finds its member through Store lookups and answers fail "100" when the
 * session key is not known. Login binds the key to the member and maps the device (android_id,
 * else UUID) to it, clearing that device from kicked. RegisterMember takes the first free id from
 * M1000001 upwards; for n = 1000001 the memberno is "88" + 100001, that is "88100001".
 * ForgetPassword compares only month and day, so "1990-05-17" and "17/05" both reduce to "05-17",
 * and it returns the new temporary password in the reply. Verification codes are keyed by action
 * prefix plus lower-cased e-mail and are removed once matched.
 */
package stubserver;

import com.google.gson.JsonObject;

import java.util.Map;

import static stubserver.Lbms.fail;
import static stubserver.Lbms.lang;
import static stubserver.Lbms.ok;
import static stubserver.Lbms.str;

/**
 * Stands in for the mall's member accounts: the LBMS commands of login, profile, sign-up and passwords (members in
 * data/members.json, passwords kept hashed), and the Gravitas member glue (e-mail verification codes printed to the
 * log as there is no mail, login and CRS token, account termination, the coupon redemption log).
 */
public class Members {
    static void registerAll(StubServer server) {
        Lbms.register("DoMemberLogin", (key, p, s) -> {
            JsonObject m = s.memberByEmail(str(p, "email"));
            if (m == null || !Store.checkPassword(m, str(p, "password"))) return fail("101", s.message("wrong_login", lang(p)));
            if ("suspend".equals(m.get("status").getAsString())) return fail("102", s.message("suspended", lang(p)));
            if (!s.keys.containsKey(key)) return noSession(s, p);
            String id = m.get("memberID").getAsString(), device = str(p, "android_id").isEmpty() ? str(p, "UUID") : str(p, "android_id");
            s.bind(key, id);
            if (!device.isEmpty()) {
                s.devices.put(device, id);
                s.kicked.remove(device);
            }
            return ok(Store.view(m));
        });
        Lbms.register("GetMemberProfile", (key, p, s) -> s.memberByKey(key) == null ? noSession(s, p) : ok(Store.view(s.memberByKey(key))));
        Lbms.register("IsDuplicateEmail", (key, p, s) ->
                s.memberByEmail(str(p, "email")) != null ? fail("103", s.message("dup_email", lang(p))) : ok(null));
        Lbms.register("GetMemberRegMaster", (key, p, s) -> {
            Map<String, Object> r = ok(null);
            r.put("result", Store.local(s.data("texts").getAsJsonObject().get("regMaster"), lang(p)));
            return r;
        });
        Lbms.register("RegisterMember", (key, p, s) -> {
            if (s.memberByEmail(str(p, "email")) != null) return fail("103", s.message("dup_email", lang(p)));
            int n = 1000001;
            while (s.members.containsKey("M" + n)) n++;
            JsonObject m = new JsonObject();
            m.addProperty("memberID", "M" + n);
            m.addProperty("memberno", "88" + (n - 1000000 + 100000));
            for (String f : new String[]{"salutation", "firstname", "lastname", "mobile", "countrycode", "email"}) m.addProperty(f, str(p, f));
            m.addProperty("status", "active");
            m.addProperty("totpoint", "0");
            m.addProperty("expiryDT", String.valueOf(System.currentTimeMillis() + 365L * 86400000));
            for (int i = 1; i <= 3; i++) {
                m.addProperty("expiryDT" + i, "0"); // no points to expire: the app skips slots of "0" points
                m.addProperty("expiryPT" + i, "0");
            }
            m.addProperty("isVIP", "n");
            m.addProperty("membershipstart", System.currentTimeMillis());
            m.addProperty("vipRequire", 20000);
            m.addProperty("justSpendMore", 20000.0);
            m.addProperty("showProgressBar", true);
            m.addProperty("work_in_TST", str(p, "work_in_TST"));
            m.addProperty("driver", str(p, "driver"));
            m.addProperty("touchfree_admin", "n");
            m.addProperty("_password", Store.hash("M" + n, str(p, "password")));
            m.addProperty("_birth", str(p, "birth"));
            m.addProperty("_gender", str(p, "gender"));
            m.addProperty("_income_range", str(p, "income_range"));
            m.addProperty("_accept_promo", str(p, "accept_promo"));
            s.members.put("M" + n, m);
            return done(ok(Store.view(m)), s.message("registered", lang(p)));
        });
        Lbms.register("ForgetPassword", (key, p, s) -> {
            JsonObject m = s.memberByEmail(str(p, "email"));
            if (m == null || !monthDay(m.get("_birth").getAsString()).equals(monthDay(str(p, "birth"))))
                return fail("104", s.message("no_email_birth", lang(p)));
            String temporary = s.token(4);
            m.addProperty("_password", Store.hash(m.get("memberID").getAsString(), temporary));
            JsonObject v = Store.view(m);
            v.addProperty("password", temporary);
            return ok(v);
        });
        Lbms.register("ChangePassword", (key, p, s) -> {
            JsonObject m = s.memberByKey(key);
            if (m == null) return noSession(s, p);
            if (!Store.checkPassword(m, str(p, "password"))) return fail("105", s.message("wrong_old_password", lang(p)));
            m.addProperty("_password", Store.hash(m.get("memberID").getAsString(), str(p, "newpassword")));
            return done(ok(Store.view(m)), s.message("password_changed", lang(p)));
        });
        Lbms.register("UpdateMemberProfile", (key, p, s) -> {
            JsonObject m = s.memberByKey(key), u = p.has("updatefields") ? p.getAsJsonObject("updatefields") : new JsonObject();
            if (m == null) return noSession(s, p);
            JsonObject other = u.has("email") ? s.memberByEmail(str(u, "email")) : null;
            if (other != null && other != m) return fail("103", s.message("dup_email", lang(p)));
            for (String f : new String[]{"mobile", "email", "work_in_TST", "driver"})
                if (u.has(f)) m.addProperty(f, str(u, f));
            if (u.has("country")) m.addProperty("countrycode", str(u, "country"));
            return done(ok(Store.view(m)), s.message("profile_updated", lang(p)));
        });

        Gravitas.Command sendCode = (f, s) -> {
            String code = String.format("%04d", s.random.nextInt(10000));
            s.codes.put((f.get("cmd").equals("getSignUpVerification") ? "signUp:" : "editProfile:") + f.get("emailAddress").toLowerCase(), code);
            System.out.println("[gravitas] verification code for " + f.get("emailAddress") + " (" + f.get("memberName") + "): " + code);
            return Map.of("result", 1);
        };
        Gravitas.register("getSignUpVerification", sendCode);
        Gravitas.register("getEditProfileVerification", sendCode);
        Gravitas.register("checkVerificationCode", (f, s) -> {
            String codeKey = f.get("action") + ":" + f.getOrDefault("emailAddress", "").toLowerCase();
            boolean right = f.get("code") != null && f.get("code").equals(s.codes.get(codeKey));
            if (right) s.codes.remove(codeKey);
            return Map.of("result", right ? 1 : 0);
        });
        Gravitas.register("login", (f, s) -> {
            JsonObject m = s.member(f.getOrDefault("memberID", ""));
            String id = m == null ? "" : m.get("memberID").getAsString();
            if (m == null || !s.keys.containsValue(id)) return Map.of("result", 0, "message", "Member " + f.get("memberID") + " is not logged in");
            s.devices.put(f.getOrDefault("uuid", ""), id);
            s.kicked.remove(f.getOrDefault("uuid", ""));
            return Map.of("result", 1, "message", "", "access_token", s.crsToken(id));
        });
        Gravitas.register("getCRSToken", (f, s) -> {
            JsonObject m = s.memberByKey(f.get("authKey"));
            return m == null ? Map.of("result", 0, "message", "Not logged in")
                    : Map.of("result", 1, "message", "", "access_token", s.crsToken(m.get("memberID").getAsString()));
        });
        Gravitas.register("accountTermination", (f, s) -> {
            JsonObject m = s.member(f.getOrDefault("memberID", ""));
            String id = m == null ? "" : m.get("memberID").getAsString();
            if (m == null || !id.equals(s.devices.get(f.get("uuid")))) return Map.of("result", 0);
            s.logoutEverywhere(id, f.get("uuid"));
            s.devices.remove(f.get("uuid"));
            s.members.remove(id);
            System.out.println("[gravitas] account terminated: " + id + " " + f.get("name"));
            return Map.of("result", 1);
        });
        Gravitas.register("redeemCoupon", (f, s) -> {
            System.out.println("[gravitas] coupon redemption: member " + f.get("memberID") + ", coupon " + f.get("couponID") + " " + f.get("couponName")
                    + ", shop " + f.get("shopName") + ", result " + f.get("redeemResult"));
            return Map.of("result", "1");
        });
    }

    /** A reply with the message the app shows on success. */
    static Map<String, Object> done(Map<String, Object> reply, String msg) {
        reply.put("msg", msg);
        return reply;
    }

    static Map<String, Object> noSession(Store s, JsonObject p) {
        return fail("100", s.message("no_session", lang(p)));
    }

    /** "MM-dd" of a birth date sent as "yyyy-MM-dd" (sign-up) or "dd/MM" (forgot password). */
    static String monthDay(String birth) {
        String[] d = birth.split("[-/]");
        return d.length == 3 ? d[1] + "-" + d[2] : d.length == 2 ? d[1] + "-" + d[0] : birth;
    }
}
