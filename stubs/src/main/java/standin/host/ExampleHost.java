// Stand-in for the servlet container that hosts 001_security's filters: Jetty 9.4 on https://app:8443 with the
// example webapps of 001_security/example (portal, component: their WEB-INF/web.xml load the filters), the sign-in
// provider stand-in at /provider and its users web service at /cms, and the realm "example" (realm.properties)
// that request.login of JBossJAASWebServiceAuthenticationFilter checks against.
// Run in 001_security (paths are relative to it): java -Djdk.net.hosts.file=../stubs/hosts ... standin.host.ExampleHost [exampleDir]
package standin.host;

import java.security.Principal;

import javax.security.auth.Subject;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

import org.eclipse.jetty.security.HashLoginService;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.server.UserIdentity;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.webapp.WebAppContext;

import standin.provider.ProviderServlet;
import standin.provider.UsersServlet;

public class ExampleHost {

    public static void main(String[] args) throws Exception {
        String dir = args.length > 0 ? args[0] : "example";
        if (System.getProperty("org.eclipse.jetty.util.log.class") == null)
            System.setProperty("org.eclipse.jetty.util.log.class", "org.eclipse.jetty.util.log.StdErrLog");
        Server server = new Server();

        SslContextFactory.Server tls = new SslContextFactory.Server();
        tls.setKeyStoreType("PKCS12");
        tls.setKeyStorePath("/opt/keystore/app/app.p12");
        tls.setKeyStorePassword("changeit");
        tls.setTrustStoreType("PKCS12");
        tls.setTrustStorePath("/opt/keystore/app/truststore.p12");
        tls.setTrustStorePassword("changeit");
        tls.setWantClientAuth(true);
        HttpConfiguration http = new HttpConfiguration();
        http.addCustomizer(new SecureRequestCustomizer());
        ServerConnector https = new ServerConnector(server, new SslConnectionFactory(tls, "http/1.1"), new HttpConnectionFactory(http));
        https.setPort(8443);
        server.addConnector(https);

        server.addBean(new HashLoginService("example", dir + "/realm.properties") {
            // Basic logins are checked against realm.properties. For a Bearer call JBossJAASWebServiceAuthenticationFilter
            // logs the token's user in with an empty password; WebServicesAuthenticationFilter, mapped before it, has
            // validated that token already, so the realm lets it in.
            @Override
            public UserIdentity login(String userName, Object credentials, ServletRequest request) {
                String authorization = request instanceof HttpServletRequest ? ((HttpServletRequest) request).getHeader("Authorization") : null;
                if (!"".equals(credentials) || authorization == null || !authorization.startsWith("Bearer "))
                    return super.login(userName, credentials, request);
                Principal principal = () -> userName;
                Subject subject = new Subject();
                subject.getPrincipals().add(principal);
                // A Bearer login always gets only the role user, whatever realm.properties lists,
                // and succeeds for a name the file does not hold. A plain HashLoginService would
                // check the user and password against the file.
                return getIdentityService().newUserIdentity(subject, principal, new String[] { "user" });
            }
        });

        ContextHandlerCollection contexts = new ContextHandlerCollection();
        for (String webapp : new String[] { "portal", "component" }) {
            WebAppContext context = new WebAppContext(dir + "/" + webapp, "/" + webapp);
            context.setThrowUnavailableOnStartupException(true);
            contexts.addHandler(context);
        }
        ServletContextHandler provider = new ServletContextHandler(contexts, "/provider", ServletContextHandler.SESSIONS);
        provider.addServlet(ProviderServlet.class, "/*");
        ServletContextHandler cms = new ServletContextHandler(contexts, "/cms");
        cms.addServlet(UsersServlet.class, "/services/users/self");
        server.setHandler(contexts);
        server.start();
        server.join();
    }
}
