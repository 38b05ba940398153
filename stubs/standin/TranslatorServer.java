// Stand-in for the Microsoft Translator text service (https://api.microsofttranslator.com/v2/http.svc/Translate),
// answered in-process for runs and tests under Robolectric; installed by the tests and the launch command,
// never by the app.
package standin;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.nio.charset.StandardCharsets;
import java.security.cert.Certificate;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

/**
 * A URLStreamHandlerFactory that answers https requests to api.microsofttranslator.com itself and leaves
 * every other URL to the JDK: it returns no handler for other protocols, and its https handler passes other
 * hosts to the JDK's own https handler (taken from a URL made before the factory was set). The answer to
 * GET /v2/http.svc/Translate?text=T&amp;to=L is 200 with
 * {@code <string xmlns="http://schemas.microsoft.com/2003/10/Serialization/">[L] T</string>}; a missing
 * text or to gives 400, another path 404. Plain Java (no Android classes), so it also works from background
 * threads inside Robolectric's sandbox.
 */
public final class TranslatorServer implements URLStreamHandlerFactory {

    public static final String HOST = "api.microsofttranslator.com";
    public static final String PATH = "/v2/http.svc/Translate";
    /** Set once per JVM, so that copies of this class in other class loaders do not try again. */
    private static final String INSTALLED = "standin.TranslatorServer.installed";

    private final URL jdkHttps;

    private TranslatorServer(URL jdkHttps) {
        this.jdkHttps = jdkHttps;
    }

    /** Sets the factory once per JVM; later calls do nothing. */
    public static synchronized void install() {
        if (System.getProperty(INSTALLED) != null) return;
        try {
            URL jdkHttps = new URL("https://localhost/");
            URL.setURLStreamHandlerFactory(new TranslatorServer(jdkHttps));
            System.setProperty(INSTALLED, "true");
        } catch (MalformedURLException e) {
            throw new IllegalStateException(e);
        } catch (Error e) {
            // "factory already defined": another copy of this class set it, in another class loader
            if (!String.valueOf(e.getMessage()).contains("factory already defined")) throw e;
            System.setProperty(INSTALLED, "true");
        }
    }

    @Override
    public URLStreamHandler createURLStreamHandler(String protocol) {
        return "https".equalsIgnoreCase(protocol) ? new Handler() : null;
    }

    private final class Handler extends URLStreamHandler {
        @Override
        protected int getDefaultPort() {
            return 443;
        }

        @Override
        protected URLConnection openConnection(URL u) throws IOException {
            // new URL(context, spec) keeps the context's handler when the protocol is the same
            return HOST.equalsIgnoreCase(u.getHost()) ? new Connection(u)
                : new URL(jdkHttps, u.toExternalForm()).openConnection();
        }

        @Override
        protected URLConnection openConnection(URL u, Proxy proxy) throws IOException {
            // The proxy argument is ignored for the translator host, unlike a real
            // HttpsURLConnection, which routes its request through the given proxy.
            return HOST.equalsIgnoreCase(u.getHost()) ? new Connection(u)
                : new URL(jdkHttps, u.toExternalForm()).openConnection(proxy);
        }
    }

    /** The translator's answer, computed from the request URL when first asked for. */
    static final class Connection extends HttpsURLConnection {
        private int code;
        private String contentType;
        private byte[] body;

        Connection(URL url) {
            super(url);
        }

        private static Map<String, String> params(String query) throws UnsupportedEncodingException {
            Map<String, String> params = new HashMap<>();
            if (query == null) return params;
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                    URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
            return params;
        }

        private static String xml(String s) {
            return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
        }

        @Override
        public void connect() throws IOException {
            if (connected) return;
            Map<String, String> params = params(url.getQuery());
            String text = params.get("text"), to = params.get("to");
            String answer;
            if (!PATH.equalsIgnoreCase(url.getPath())) {
                code = 404;
                contentType = "text/html";
                answer = "<html><body><h1>404 Not Found</h1><p>" + xml(url.getPath()) + "</p></body></html>";
            } else if (text == null || to == null || to.trim().isEmpty()) {
                code = 400;
                contentType = "text/html";
                answer = "<html><body><h1>Argument Exception</h1><p>Method: Translate()</p><p>Parameter: "
                    + (text == null ? "text" : "to") + "</p><p>Message: the parameter is missing</p></body></html>";
            } else {
                code = 200;
                contentType = "application/xml; charset=utf-8";
                // The body carries "[L] T" rather than a translation, unlike the real Translator
                // service, which returns the text translated into language L.
                answer = "<string xmlns=\"http://schemas.microsoft.com/2003/10/Serialization/\">"
                    + xml("[" + to + "] " + text) + "</string>";
            }
            body = answer.getBytes(StandardCharsets.UTF_8);
            connected = true;
        }

        @Override
        public int getResponseCode() throws IOException {
            connect();
            return code;
        }

        @Override
        public String getResponseMessage() throws IOException {
            connect();
            return code == 200 ? "OK" : code == 400 ? "Bad Request" : "Not Found";
        }

        @Override
        public InputStream getInputStream() throws IOException {
            connect();
            if (code >= 400) throw new IOException("Server returned HTTP response code: " + code + " for URL: " + url);
            return new ByteArrayInputStream(body);
        }

        @Override
        public InputStream getErrorStream() {
            return connected && code >= 400 ? new ByteArrayInputStream(body) : null;
        }

        @Override
        public String getHeaderField(String name) {
            try {
                connect();
            } catch (IOException e) {
                return null;
            }
            // Only Content-Type and Content-Length are answered here, while a real
            // HttpsURLConnection returns every header the server sent.
            if ("Content-Type".equalsIgnoreCase(name)) return contentType;
            if ("Content-Length".equalsIgnoreCase(name)) return String.valueOf(body.length);
            return null;
        }

        @Override
        public String getHeaderField(int n) {
            try {
                // Only index 0, the status line, gives a value in this stub; a real connection
                // also returns the value of each later header at its index.
                return n == 0 ? "HTTP/1.1 " + getResponseCode() + " " + getResponseMessage() : null;
            } catch (IOException e) {
                return null;
            }
        }

        @Override
        public String getContentType() {
            return getHeaderField("Content-Type");
        }

        @Override
        public int getContentLength() {
            String length = getHeaderField("Content-Length");
            return length == null ? -1 : Integer.parseInt(length);
        }

        /**
         * Does nothing in this stub, where no socket is opened, unlike a real HttpsURLConnection,
         * whose disconnect may close the underlying connection.
         */
        @Override
        public void disconnect() {
        }

        @Override
        public boolean usingProxy() {
            return false;
        }

        @Override
        public String getCipherSuite() {
            // A fixed suite is reported, whereas a real connection reports the one negotiated in
            // its TLS handshake.
            return "TLS_AES_128_GCM_SHA256";
        }

        @Override
        public Certificate[] getLocalCertificates() {
            return null;
        }

        @Override
        public Certificate[] getServerCertificates() {
            // An empty array is returned here, unlike a real TLS connection, which returns the
            // certificate chain the server sent.
            return new Certificate[0];
        }
    }
}
