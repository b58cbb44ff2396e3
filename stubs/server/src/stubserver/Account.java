// Stand-in for the app's server: one account of the stub, its public fields are what the status reports.
package stubserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Account {

    public long id;
    /** The registered (home) number, digits without "+". */
    public String phoneNumber;
    public String token;
    public String secret;
    /** The last registration PIN sent. */
    public String pin;
    public String email;
    public String country;
    public String iccid;
    /** Admins see the debug screens; a test may set it. */
    public boolean admin;
    public String customerId;
    public double balance;
    public double balanceMax;
    public String activeCallerId = "home";
    public Park park;
    public final List<Bundle> bundles = new ArrayList<>();
    public final List<Did> dids = new ArrayList<>();
    /** Validated caller ids (deletable); the hidden and home entries are added in the status. */
    public final List<CallerId> callerIds = new ArrayList<>();
    public final List<CallerId> pendingCallerIds = new ArrayList<>();
    public final List<Message> messages = new ArrayList<>();
    public final List<PromoCode> promoCodes = new ArrayList<>();
    /** Push frames not yet confirmed, by push message id. */
    public final Map<Integer, String> pendingPush = new LinkedHashMap<>();

    public static class Bundle {
        public int id, bundle_id, package_data, data_left, duration;
        public long expires_at;
        public String country;
        public boolean active;
        public double price;
    }

    public static class Did {
        public int id, auto_renew, duration;
        public String number, country;
        public long expires_at;
    }

    public static class CallerId {
        public String id, number;
        public boolean is_deletable, active;
        transient String pin;
    }

    public static class Park {
        public int status, auto_renew, duration, package_id;
        public String country, proxy;
        public long expires_at;
        public double price;
    }

    public static class Message {
        public long id, time;
        public String message;
        public int type;
        public boolean incoming;
    }

    public static class PromoCode {
        public String code;
        public int type;
        public long expires_at;
    }
}
