// Stand-in for the sign-in provider's state (shared by ProviderServlet and UsersServlet): its JWT signing key
// (alias jwt of /opt/keystore/oauth/oauth_jwt_keystore.p12, password = first line of keystore.pass), the one-time
// codes it has handed out and the users who signed in. Everything lives in memory while the host runs.
package standin.provider;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.ExpiredJwtException;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.http.HttpServletResponse;

final class Provider {

    static final String KEY_DIR = "/opt/keystore/oauth";
    static final String KID = "jwt";
    static final String ISSUER = "https://app:8443/provider";
    static final String AUTH_CLAIM = "com.mirovio.auth";
    static final int TOKEN_SECONDS = Integer.getInteger("provider.token.seconds", 3600);

    private static final ObjectMapper JSON = new ObjectMapper();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Map<String, String> CODES = new ConcurrentHashMap<>();
    private static final Map<String, Map<String, Object>> USERS = new ConcurrentHashMap<>();
    private static final AtomicInteger LAST_ID = new AtomicInteger();
    private static KeyStore.PrivateKeyEntry key;

    private Provider() {
    }

    static synchronized KeyStore.PrivateKeyEntry key() throws IOException {
        if (key == null) {
            try (InputStream in = new FileInputStream(KEY_DIR + "/oauth_jwt_keystore.p12")) {
                char[] password = Files.readAllLines(Paths.get(KEY_DIR, "keystore.pass")).get(0).toCharArray();
                KeyStore store = KeyStore.getInstance("PKCS12");
                store.load(in, password);
                key = (KeyStore.PrivateKeyEntry) store.getEntry(KID, new KeyStore.PasswordProtection(password));
            } catch (Exception e) {
                throw new IOException("cannot read the JWT key under " + KEY_DIR + ": " + e, e);
            }
        }
        return key;
    }

    static String issueToken(String userName) throws IOException {
        long now = System.currentTimeMillis();
        Map<String, Object> auth = new LinkedHashMap<>();
        auth.put("user_name", userName);
        PrivateKey privateKey = key().getPrivateKey();
        return Jwts.builder().setHeaderParam("kid", KID).setIssuer(ISSUER).setId(UUID.randomUUID().toString())
                .setIssuedAt(new Date(now)).setExpiration(new Date(now + TOKEN_SECONDS * 1000L))
                .claim(AUTH_CLAIM, auth).signWith(SignatureAlgorithm.RS256, privateKey).compact();
    }

    /** The token answer of /oauth/token and /refreshtoken. */
    static Map<String, Object> tokenAnswer(String userName) throws IOException {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("access_token", issueToken(userName));
        answer.put("token_type", "bearer");
        answer.put("expires_in", TOKEN_SECONDS);
        return answer;
    }

    /** The user name of a token this provider signed, or null; an expired token counts only when allowExpired. */
    @SuppressWarnings("rawtypes")
    static String userOf(String token, boolean allowExpired) throws IOException {
        if (token == null || token.isEmpty())
            return null;
        PublicKey publicKey = key().getCertificate().getPublicKey();
        Claims claims;
        try {
            claims = Jwts.parser().setSigningKey(publicKey).parseClaimsJws(token).getBody();
        } catch (ExpiredJwtException e) {
            // the signature was checked before the expiry
            if (!allowExpired)
                return null;
            claims = e.getClaims();
        } catch (RuntimeException e) {
            return null;
        }
        Map auth = claims.get(AUTH_CLAIM, Map.class);
        return auth == null || auth.get("user_name") == null ? null : auth.get("user_name").toString();
    }

    /** A new one-time code of the given kind for the user. */
    static String newCode(String kind, String userName) {
        byte[] bytes = new byte[16];
        RANDOM.nextBytes(bytes);
        String code = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        CODES.put(kind + ":" + code, userName);
        return code;
    }

    /** The user the code of this kind was handed out for, once; null for an unknown or used code. */
    static String redeemCode(String kind, String code) {
        return code == null ? null : CODES.remove(kind + ":" + code);
    }

    /** The user's record (id, userName, roleSets), created on first use; roles (comma list) replace its roles when given. */
    @SuppressWarnings("unchecked")
    static Map<String, Object> user(String userName, String roles) {
        Map<String, Object> user = USERS.computeIfAbsent(userName, name -> {
            Map<String, Object> u = new ConcurrentHashMap<>();
            u.put("id", LAST_ID.incrementAndGet());
            u.put("userName", name);
            u.put("roleSets", new TreeSet<String>());
            return u;
        });
        if (roles != null) {
            TreeSet<String> roleSet = new TreeSet<>();
            Arrays.stream(roles.split(",")).map(String::trim).filter(r -> !r.isEmpty()).forEach(roleSet::add);
            user.put("roleSets", roleSet);
        }
        return user;
    }

    static void json(HttpServletResponse response, int status, Object body) throws IOException {
        response.setStatus(status);
        response.setContentType("application/json; charset=UTF-8");
        response.getOutputStream().write(JSON.writeValueAsString(body).getBytes(StandardCharsets.UTF_8));
    }
}
