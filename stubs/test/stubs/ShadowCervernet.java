// Stand-in for the native mesh engine (libgojni, built with gomobile), which can't be had here: a
// Robolectric shadow of Cervernet, registered in robolectric.properties. It makes and derives the keys
// (X25519), records what start was given, and answers status with this node and its peers as the
// gateway lists them to the token it was started with. It moves no packets.
package stubs;

import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyFactory;
import java.security.SecureRandom;
import java.security.spec.NamedParameterSpec;
import java.security.spec.XECPrivateKeySpec;
import java.security.spec.XECPublicKeySpec;
import java.util.HexFormat;
import javax.crypto.KeyAgreement;
import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "ai.telretix.cervernet.Cervernet", isInAndroidSdk = false)
public class ShadowCervernet {
    /** The tun descriptor, private key, gateway, token and name that start was given; null while stopped. */
    public static volatile Object[] started;

    @Implementation
    protected static void __staticInitializer__() {}

    @Implementation
    protected static String newPrivateKey() {
        byte[] key = new byte[32];
        new SecureRandom().nextBytes(key);
        return HexFormat.of().formatHex(key);
    }

    /** X25519: the private key times the base point u = 9. */
    @Implementation
    protected static String publicKey(String privkeyHex) throws Exception {
        KeyFactory keys = KeyFactory.getInstance("XDH", "SunEC");
        KeyAgreement x = KeyAgreement.getInstance("X25519", "SunEC");
        x.init(keys.generatePrivate(new XECPrivateKeySpec(NamedParameterSpec.X25519, HexFormat.of().parseHex(privkeyHex))));
        x.doPhase(keys.generatePublic(new XECPublicKeySpec(NamedParameterSpec.X25519, BigInteger.valueOf(9))), true);
        return HexFormat.of().formatHex(x.generateSecret());
    }

    @Implementation
    protected static void start(int tunFd, String privkeyHex, String gateway, String token, String name) {
        started = new Object[] {tunFd, privkeyHex, gateway, token, name};
    }

    @Implementation
    protected static String status() throws Exception {
        Object[] s = started;
        JSONObject out = new JSONObject().put("running", s != null);
        if (s == null) return out.toString();
        HttpURLConnection c = (HttpURLConnection) new URL(s[2] + "/v2/net/nodes").openConnection();
        c.setRequestProperty("Authorization", "Bearer " + s[3]);
        JSONArray nodes = new JSONObject(new String(c.getInputStream().readAllBytes())).getJSONArray("nodes");
        String me = publicKey((String) s[1]);
        JSONArray peers = new JSONArray();
        for (int i = 0; i < nodes.length(); i++) {
            JSONObject n = nodes.getJSONObject(i);
            boolean online = n.getBoolean("online");
            if (n.getString("public_key").equals(me)) out.put("ip", n.getString("ip"));
            else peers.put(new JSONObject().put("label", n.optString("label")).put("name", n.getString("name"))
                .put("host", n.getString("name")).put("ip", n.getString("ip")).put("os", n.optString("os"))
                .put("online", online).put("connected", online).put("via", online ? "direct" : ""));
        }
        return out.put("peers", peers).toString();
    }

    @Implementation
    protected static void stop() {
        started = null;
    }
}
