/*
 * Part of the backend stand-in (see StubServer): sign-up (the verification SMS and its code, the
 * email check, access and coupon codes from codes.json beside this file, registration, the bio
 * profile, family invitations), plan payments and the user's orders, and Google's reCAPTCHA
 * verification under google/recaptcha/, which BuildConfig.RECAPTCHA_ROOT points at in tests.
 * There is no card processor here: a plan with a price left to pay is refused, unpaid.
 */
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

public class RegistrationApi {

    public static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    static void register(StubServer s) {
        s.open("POST", "google/recaptcha/siteverify", r -> {
            JsonObject response = new JsonObject();
            // Any non-blank response token passes once the secret matches the one held in State,
            // and the reply carries only success; Google's siteverify instead checks the token
            // itself, refuses one that is invalid, expired or already used, and also returns
            // fields such as challenge_ts, hostname and error-codes.
            response.addProperty("success", s.state.recaptchaSecret.equals(r.param("secret", "")) && !r.param("response", "").isBlank());
            return response;
        });
        s.open("POST", "unauthorized/mobileNumber/sendVerificationSms", r -> sendSms(s, r));
        s.open("POST", "unauthorized/mobileNumber/verifyByCode", r -> {
            Map<String, String> sms = sms(s, r.param("verification_id", ""));
            if (sms == null || !sms.get("code").equals(r.param("verification_code"))) {
                return CoreApi.failure("The verification code is not correct");
            }
            sms.put("verified", "true");
            return CoreApi.success();
        });
        s.open("POST", "unauthorized/email_taken", r -> {
            JsonObject response = CoreApi.success();
            response.addProperty("taken", s.state.findByEmail(r.param("email", "")) != null);
            return response;
        });
        s.open("POST", "unauthorized/getCouponCode", r -> {
            JsonObject code = code(s, r.param("code", ""));
            JsonObject response = CoreApi.success();
            response.addProperty("valid", code != null);
            if (code != null) {
                response.add("arc_id", code.get("arc_id"));
                response.add("arc_company_name", code.get("arc_company_name"));
                JsonObject discount = new JsonObject();
                discount.add("discount_type", code.get("discount_type"));
                discount.add("discount_amount", code.get("discount_amount"));
                response.add("coupon_code", discount);
            }
            return response;
        });
        s.open("POST", "unauthorized/user_register", r -> register(s, r));
        s.open("POST", "unauthorized/user/{id}/profile_update", r -> {
            State.User user = byId(s, r);
            if (!user.profileHash.equals(r.param("data[hash]"))) {
                return CoreApi.failure("The profile link has expired");
            }
            // The bio profile: data[gender], data[hair_colour] … are profile fields, af[Vehicle …] additional ones.
            r.params.forEach((key, value) -> {
                if (key.startsWith("af[")) {
                    user.additionalFields.put(key.substring(3, key.length() - 1), value);
                } else if (key.startsWith("data[") && !key.equals("data[hash]")) {
                    user.profile.put(key.substring(5, key.length() - 1), value);
                }
            });
            return withHash(user);
        });
        s.open("POST", "unauthorized/user/{id}/userRegisterPaymentStripe", r -> pay(s, byId(s, r), r));
        s.open("POST", "unauthorized/user/{id}/userRegisterAddInviteUsers", r -> {
            // The same invites as the logged-in inviteUsers screens keep (TrackingApi).
            State.User user = byId(s, r);
            synchronized (user.invites) {
                for (int i = 0; r.params.containsKey("users[" + i + "][email]"); i++) {
                    Map<String, Object> invite = new LinkedHashMap<>();
                    invite.put("id", user.invites.size() + 1);
                    invite.put("is_registered", 0);
                    invite.put("firstname", r.param("users[" + i + "][firstname]", ""));
                    invite.put("lastname", r.param("users[" + i + "][lastname]", ""));
                    invite.put("email", r.param("users[" + i + "][email]", ""));
                    invite.put("mobile_country_code", r.param("users[" + i + "][mobile_country_id]", ""));
                    invite.put("mobile_number", r.param("users[" + i + "][mobile_number]", ""));
                    user.invites.add(invite);
                }
            }
            return CoreApi.success();
        });
        s.user("GET", "user/ordersHistory", r -> {
            JsonObject response = CoreApi.success();
            response.add("orders", s.gson.toJsonTree(r.user.orders));
            return response;
        });
        s.user("GET", "user/cancelSubscription", r -> {
            if (r.user.orders.isEmpty() || Boolean.TRUE.equals(r.user.orders.get(0).get("cancelled"))) {
                return CoreApi.failure("There is no plan to cancel");
            }
            Map<String, Object> order = r.user.orders.get(0);
            order.put("cancelled", true);
            JsonObject response = CoreApi.success();
            String until = (String) order.get("subscription_active_until");
            if (until != null && !until.isEmpty() && LocalDateTime.parse(until, DATE).isAfter(now())) {
                // A paid period runs to its end.
                response.addProperty("delayed_until", until);
            } else {
                r.user.subscriptionActiveUntil = DATE.format(now());
            }
            return response;
        });
    }

    public static LocalDateTime now() {
        return LocalDateTime.now(ZoneOffset.UTC).withNano(0);
    }

    private static JsonObject sendSms(StubServer s, StubServer.Request r) {
        String number = r.param("mobile_number", "");
        if (!number.matches("\\d{8,15}")) {
            return CoreApi.failure("The mobile number is not valid");
        }
        Map<String, String> sms = new LinkedHashMap<>();
        sms.put("verification_id", String.valueOf(s.state.smsSent.size() + 1));
        sms.put("mobile_number", number);
        sms.put("code", String.format("%05d", ThreadLocalRandom.current().nextInt(100000)));
        sms.put("verified", "false");
        s.state.smsSent.add(sms);
        JsonObject response = CoreApi.success();
        response.addProperty("verification_id", Integer.parseInt(sms.get("verification_id")));
        return response;
    }

    private static Map<String, String> sms(StubServer s, String id) {
        synchronized (s.state.smsSent) {
            for (Map<String, String> sms : s.state.smsSent) {
                if (sms.get("verification_id").equals(id)) {
                    return sms;
                }
            }
        }
        return null;
    }

    /** An access or coupon code from codes.json (case as typed), or null. */
    private static JsonObject code(StubServer s, String code) {
        for (JsonElement c : s.data("codes.json").getAsJsonArray("codes")) {
            if (c.getAsJsonObject().get("code").getAsString().equals(code)) {
                return c.getAsJsonObject();
            }
        }
        return null;
    }

    /** Needs a phone number verified by SMS, a free email, names and a PIN. */
    private static JsonObject register(StubServer s, StubServer.Request r) {
        String countryCode = r.param("data[mobile_country_code]", "").replace("+", "");
        String mobile = r.param("data[mobile_number]", "");
        boolean verified = false;
        synchronized (s.state.smsSent) {
            for (Map<String, String> sms : s.state.smsSent) {
                verified |= sms.get("mobile_number").equals(countryCode + mobile) && "true".equals(sms.get("verified"));
            }
        }
        for (String key : new String[]{"data[firstname]", "data[lastname]", "data[email]", "data[pin]"}) {
            if (r.param(key, "").isBlank()) {
                return CoreApi.failure("The " + key + " field is required.");
            }
        }
        if (!verified) {
            return CoreApi.failure("The mobile number is not verified");
        }
        if (s.state.findByEmail(r.param("data[email]")) != null || s.state.findByPhone(countryCode, mobile) != null) {
            return CoreApi.failure("This email or mobile number is already registered");
        }
        State.User user = s.state.addUser(r.param("data[email]"), r.param("data[password]", ""), countryCode, mobile, r.param("data[pin]"));
        user.firstname = r.param("data[firstname]");
        user.lastname = r.param("data[lastname]");
        user.createdAt = DATE.format(now());
        user.couponCode = r.param("data[coupon_code]", "");
        JsonObject code = code(s, user.couponCode);
        boolean payments = s.settings().get("enable_user_payments").getAsBoolean() && s.settings().getAsJsonArray("paymentPlans").size() > 0;
        user.skipPayment = !payments || (code != null && code.has("skip_payment") && code.get("skip_payment").getAsInt() == 1) ? 1 : 0;
        if (!r.param("data[emergency_contacts][0][name]", "").isBlank()) {
            Map<String, Object> contact = new LinkedHashMap<>();
            contact.put("id", "1");
            contact.put("name", r.param("data[emergency_contacts][0][name]"));
            contact.put("email", "");
            contact.put("mobile_country_code", r.param("data[emergency_contacts][0][mobile_country_code]", ""));
            contact.put("mobile", r.param("data[emergency_contacts][0][mobile_number]", ""));
            contact.put("phone", contact.get("mobile_country_code") + "" + contact.get("mobile"));
            contact.put("groups", java.util.List.of("1"));
            user.contacts.add(contact);
        }
        JsonObject response = withHash(user);
        response.addProperty("id", user.id);
        response.addProperty("skip_payment", user.skipPayment);
        return response;
    }

    private static JsonObject withHash(State.User user) {
        user.profileHash = UUID.randomUUID().toString();
        JsonObject response = CoreApi.success();
        response.addProperty("updateUserProfileHash", user.profileHash);
        return response;
    }

    private static State.User byId(StubServer s, StubServer.Request r) throws StubServer.Status {
        for (State.User user : s.state.users()) {
            if (String.valueOf(user.id).equals(r.pathParams.get(0))) {
                return user;
            }
        }
        throw new StubServer.Status(404, CoreApi.failure("No such user"));
    }

    /** The plan's price for the period and currency, less the coupon; only a total of nothing completes here. */
    private static JsonObject pay(StubServer s, State.User user, StubServer.Request r) {
        JsonObject plan = null;
        for (JsonElement p : s.settings().getAsJsonArray("paymentPlans")) {
            if (p.getAsJsonObject().get("id").getAsString().equals(r.param("payment_plan_id"))) {
                plan = p.getAsJsonObject();
            }
        }
        JsonObject price = null;
        if (plan != null && plan.getAsJsonObject("attributes").has(r.param("subscription_currency_code", ""))) {
            for (JsonElement a : plan.getAsJsonObject("attributes").getAsJsonArray(r.param("subscription_currency_code"))) {
                if (a.getAsJsonObject().get("period").getAsString().equals(r.param("subscription_period"))) {
                    price = a.getAsJsonObject();
                }
            }
        }
        if (price == null) {
            return CoreApi.failure("No such plan");
        }
        double total = price.get("price").getAsDouble();
        JsonObject coupon = code(s, r.param("coupon_code", ""));
        if (coupon != null && coupon.has("discount_type")) {
            double amount = coupon.get("discount_amount").getAsDouble();
            total -= coupon.get("discount_type").getAsInt() == 1 ? total * amount / 100 : amount / 100;
        }
        if (total > 0) {
            return CoreApi.failure("The payment was not taken");
        }
        int period = price.get("period").getAsInt();
        LocalDateTime from = r.param("startDateTime") == null ? now() : LocalDateTime.parse(r.param("startDateTime").trim().replace(' ', 'T').substring(0, 19));
        LocalDateTime until = period == 1 ? from.plusMonths(1) : period == 2 ? from.plusMonths(3) : period == 3 ? from.plusYears(1)
                : period == 4 ? from.plusDays(1) : period == 5 ? from.plusDays(7) : from.plusDays(14);
        Map<String, Object> order = new LinkedHashMap<>();
        order.put("payment_plan_name", plan.get("name").getAsString());
        order.put("payment_plan_type", plan.get("payment_type").getAsInt() == 0 ? 0 : 1);
        order.put("original_price", price.get("price").getAsDouble());
        Map<String, Object> attributes = new LinkedHashMap<>();
        attributes.put("period", period);
        attributes.put("count_users", r.param("subscription_count_users", "1"));
        order.put("product_attributes", attributes);
        order.put("subscription_active_from", DATE.format(from));
        order.put("subscription_active_until", DATE.format(until));
        order.put("created_at", DATE.format(now()));
        user.orders.add(0, order);
        user.skipPayment = 0;
        user.subscriptionActiveUntil = DATE.format(until);
        JsonObject response = withHash(user);
        response.addProperty("payment_id", String.valueOf(user.orders.size()));
        return response;
    }
}
