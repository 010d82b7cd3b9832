// Stand-in for the users web service of the sign-in provider (context /cms, mapping /services/users/self), which
// AuthProviderClient.getUser / getSSLUser and UsersCacheManager ask for the calling user and its roles.
// "Self" is the user of a Bearer token signed by ProviderServlet (and not expired), the user named in a Basic header,
// or, for a caller with no Authorization header that shows a TLS client certificate (or comes through a proxy that
// sets X-SSL-Client-FINGERPRINT), the user "services". Answer: {"usersAndRoles":[{"id":..,"userName":..,"roleSets":[..]}]}.
package standin.provider;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class UsersServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String authorization = request.getHeader("Authorization");
        String userName = null;
        if (authorization == null) {
            if (request.getAttribute("javax.servlet.request.X509Certificate") != null
                    || request.getHeader("X-SSL-Client-FINGERPRINT") != null)
                userName = "services";
        } else if (authorization.startsWith("Bearer ")) {
            userName = Provider.userOf(authorization.substring(7).trim(), false);
        } else if (authorization.startsWith("Basic ")) {
            try {
                String credentials = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
                userName = credentials.contains(":") ? credentials.substring(0, credentials.indexOf(':')) : null;
            } catch (IllegalArgumentException e) {
                userName = null;
            }
        }
        if (userName == null || userName.isEmpty()) {
            Provider.json(response, 401, Map.of("error", "unauthorized"));
            return;
        }
        Provider.json(response, 200, Map.of("usersAndRoles", List.of(Provider.user(userName, null))));
    }
}
