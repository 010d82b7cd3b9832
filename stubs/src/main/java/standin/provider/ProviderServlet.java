// Stand-in for the OAuth2 sign-in provider (mounted at context /provider, mapping /*) and, under /aad/, for the
// external AAD sign-in it federates. What it answers is what 001_security's filters send and read:
//   /oauth/authorize, /aad/authorize  asks a user name (form, or parameter username; optional roles=a,b) and
//                                     redirects to redirect_uri with a one-time code and the state as received
//   /callback/sso_aad                 takes the AAD code and sends the browser to /portal/sso_aad with a provider
//                                     code (grant type aad_code) and aad_user_name
//   /oauth/token                      POST, parameters in the query: a code of grant_type authorization_code or
//                                     aad_code -> {"access_token":JWT,"token_type":"bearer","expires_in":N}
//   /refreshtoken                     ?access_token=JWT, signed here (expired or not) -> a new token, same answer
//   /logout, /aad/logout              end the sign-in session, redirect to redirect_uri / post_logout_redirect_uri
//   /token_keys                       the key list {"keys":[{"kid":..}]} of the signing key
package standin.provider;

import java.io.IOException;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class ProviderServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;
    private static final String AUTHORIZATION_CODE = "authorization_code";
    private static final String AAD_CODE = "aad_code";
    private static final String AAD = "aad";

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
        switch (String.valueOf(request.getPathInfo())) {
        case "/oauth/authorize":
            signIn(request, response, AUTHORIZATION_CODE);
            break;
        case "/aad/authorize":
            signIn(request, response, AAD);
            break;
        case "/callback/sso_aad":
            aadCallback(request, response);
            break;
        case "/oauth/token":
            token(request, response);
            break;
        case "/refreshtoken":
            refresh(request, response);
            break;
        case "/logout":
            logout(request, response, "redirect_uri");
            break;
        case "/aad/logout":
            logout(request, response, "post_logout_redirect_uri");
            break;
        case "/token_keys":
            keys(response);
            break;
        default:
            response.sendError(404);
        }
    }

    /**
     * Any non-empty user name is signed in without a password, and the user's roles are taken from
     * the request; under RFC 6749 the authorization server verifies the resource owner's identity
     * before it grants a code, which this stub never does.
     */
    private void signIn(HttpServletRequest request, HttpServletResponse response, String kind) throws IOException {
        String redirectUri = request.getParameter("redirect_uri");
        if (redirectUri == null || redirectUri.isEmpty()) {
            response.sendError(400, "redirect_uri is missing");
            return;
        }
        HttpSession session = request.getSession();
        String userName = request.getParameter("username");
        if (userName == null || userName.trim().isEmpty())
            userName = (String) session.getAttribute(kind);
        else
            userName = userName.trim();
        if (userName == null) {
            signInForm(request, response);
            return;
        }
        session.setAttribute(kind, userName);
        Provider.user(userName, request.getParameter("roles"));
        redirect(response, redirectUri, "code", Provider.newCode(kind, userName), "state", request.getParameter("state"));
    }

    private void signInForm(HttpServletRequest request, HttpServletResponse response) throws IOException {
        StringBuilder html = new StringBuilder("<!DOCTYPE html><html><body><form method=\"get\">");
        for (Map.Entry<String, String[]> parameter : request.getParameterMap().entrySet())
            if (!parameter.getKey().equals("username") && !parameter.getKey().equals("roles"))
                html.append("<input type=\"hidden\" name=\"").append(escape(parameter.getKey())).append("\" value=\"")
                        .append(escape(parameter.getValue()[0])).append("\">");
        html.append("User name <input name=\"username\"> Roles <input name=\"roles\"> <button>Sign in</button></form></body></html>");
        response.setContentType("text/html; charset=UTF-8");
        response.getOutputStream().write(html.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void aadCallback(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String userName = Provider.redeemCode(AAD, request.getParameter("code"));
        if (userName == null) {
            response.sendError(400, "unknown or used AAD code");
            return;
        }
        String portal = request.getScheme() + "://" + request.getServerName() + ":" + request.getServerPort() + "/portal/sso_aad";
        redirect(response, portal, "code", Provider.newCode(AAD_CODE, userName), "state", request.getParameter("state"),
                "aad_user_name", userName);
    }

    /**
     * This stub checks no client credentials, and does not check that redirect_uri matches the one
     * the code was issued for; under RFC 6749 the token endpoint authenticates confidential
     * clients and, when redirect_uri was sent to authorize, requires the same value here.
     */
    private void token(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String grantType = request.getParameter("grant_type");
        String userName = null;
        if (AUTHORIZATION_CODE.equals(grantType) || AAD_CODE.equals(grantType))
            userName = Provider.redeemCode(grantType, request.getParameter("code"));
        if (userName == null) {
            Map<String, Object> error = new LinkedHashMap<>();
            error.put("error", "invalid_grant");
            error.put("error_description", "unknown or used code of grant type " + grantType);
            Provider.json(response, 400, error);
            return;
        }
        Provider.json(response, 200, Provider.tokenAnswer(userName));
    }

    private void refresh(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String userName = Provider.userOf(request.getParameter("access_token"), true);
        if (userName == null) {
            Provider.json(response, 401, Map.of("error", "invalid_token"));
            return;
        }
        Provider.json(response, 200, Provider.tokenAnswer(userName));
    }

    private void logout(HttpServletRequest request, HttpServletResponse response, String redirectParameter) throws IOException {
        HttpSession session = request.getSession(false);
        if (session != null)
            session.invalidate();
        String redirectUri = request.getParameter(redirectParameter);
        if (redirectUri != null && !redirectUri.isEmpty()) {
            response.sendRedirect(redirectUri);
        } else {
            response.setContentType("text/plain; charset=UTF-8");
            response.getWriter().write("signed out");
        }
    }

    private void keys(HttpServletResponse response) throws IOException {
        RSAPublicKey publicKey = (RSAPublicKey) Provider.key().getCertificate().getPublicKey();
        Map<String, Object> key = new LinkedHashMap<>();
        key.put("kid", Provider.KID);
        key.put("kty", "RSA");
        key.put("alg", "RS256");
        key.put("use", "sig");
        key.put("n", base64Url(publicKey.getModulus()));
        key.put("e", base64Url(publicKey.getPublicExponent()));
        Provider.json(response, 200, Map.of("keys", List.of(key)));
    }

    private static String base64Url(BigInteger value) {
        byte[] bytes = value.toByteArray();
        if (bytes.length > 1 && bytes[0] == 0)
            bytes = Arrays.copyOfRange(bytes, 1, bytes.length);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    /** Redirects to url with the given name/value pairs added to its query (null values left out). */
    private static void redirect(HttpServletResponse response, String url, String... parameters) throws IOException {
        StringBuilder location = new StringBuilder(url);
        char separator = url.contains("?") ? '&' : '?';
        for (int i = 0; i + 1 < parameters.length; i += 2) {
            if (parameters[i + 1] == null)
                continue;
            location.append(separator).append(parameters[i]).append('=')
                    .append(URLEncoder.encode(parameters[i + 1], StandardCharsets.UTF_8));
            separator = '&';
        }
        response.sendRedirect(location.toString());
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
