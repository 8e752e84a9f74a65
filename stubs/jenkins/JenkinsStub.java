/*
 * JenkinsStub — a stand-in for a Jenkins server, not Jenkins itself.
 *
 * Jenkins is a server that commands other machines and no registry serves it, so Tool Manager's
 * runs and tests talk to this small HTTP server instead. It keeps real state (jobs and their
 * config.xml, builds queued with their parameters, git credentials, CSRF crumbs per session) and
 * serves only the REST calls that JenkinsService makes. It runs no build.
 *
 *   java stubs/jenkins/JenkinsStub.java 9090 admin:secret
 *   JENKINS_URL=http://localhost:9090 JENKINS_TOKEN=admin:secret java -jar target/tool-manager-1.0.0.jar
 *
 * JDK only; the tests start it in-process with JenkinsStub.start(0, "user:token"). It speaks plain HTTP/1.1
 * on a ServerSocket because com.sun.net.httpserver rewrites header names ("Set-cookie"), and clients of
 * Jenkins read its "Set-Cookie" as Jenkins writes it.
 */
package jenkins;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JenkinsStub {

    private static final String CREDENTIALS = "/credentials/store/system/domain/_";

    /** One HTTP response; header is one extra header line ("Name: value") or null. */
    private record Reply(int code, String contentType, String body, String header) {
    }

    private final ServerSocket server;
    private final String authorization;
    private final Map<String, String> crumbsBySession = new ConcurrentHashMap<>();
    private final Map<String, String> jobs = new ConcurrentHashMap<>();
    private final Map<String, AtomicInteger> lastBuilds = new ConcurrentHashMap<>();
    private final Map<Integer, String> queue = new ConcurrentHashMap<>();
    private final Map<String, String> credentials = new ConcurrentHashMap<>();
    private final AtomicInteger queueIds = new AtomicInteger();

    private JenkinsStub(int port, String userToken) throws IOException {
        authorization = "Basic " + Base64.getEncoder().encodeToString(userToken.getBytes(StandardCharsets.UTF_8));
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    }

    /** Starts a stand-in on 127.0.0.1:port (0 picks a free port) that accepts only user:token. */
    public static JenkinsStub start(int port, String userToken) throws IOException {
        JenkinsStub stub = new JenkinsStub(port, userToken);
        Thread acceptor = new Thread(() -> {
            while (!stub.server.isClosed()) {
                try {
                    Socket connection = stub.server.accept();
                    new Thread(() -> stub.serve(connection)).start();
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        }, "jenkins-stub");
        acceptor.setDaemon(true);
        acceptor.start();
        return stub;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getLocalPort();
    }

    public void stop() throws IOException {
        server.close();
    }

    public static void main(String[] args) throws Exception {
        JenkinsStub stub = start(Integer.parseInt(args[0]), args[1]);
        System.out.println("Jenkins stand-in listening on " + stub.url());
        Thread.currentThread().join();
    }

    /**
     * Handles one request per connection and always answers with Connection: close, whereas
     * Jenkins keeps connections open. The body is read only by Content-Length, so a chunked
     * request body, which Jenkins accepts, is read here as empty.
     */
    private void serve(Socket connection) {
        try (connection) {
            InputStream in = new BufferedInputStream(connection.getInputStream());
            String[] requestLine = readLine(in).split(" ");
            Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
                int colon = line.indexOf(':');
                headers.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
            }
            byte[] body = in.readNBytes(Integer.parseInt(headers.getOrDefault("Content-Length", "0")));
            Reply reply;
            try {
                reply = handle(requestLine[0], URI.create(requestLine[1]), headers, new String(body, StandardCharsets.UTF_8));
            } catch (RuntimeException e) {
                reply = new Reply(500, "text/plain", String.valueOf(e), null);
            }
            byte[] content = reply.body().getBytes(StandardCharsets.UTF_8);
            String head = "HTTP/1.1 " + reply.code() + " " + reason(reply.code()) + "\r\n"
                    + "Content-Type: " + reply.contentType() + ";charset=utf-8\r\n"
                    + "Content-Length: " + content.length + "\r\n"
                    + (reply.header() != null ? reply.header() + "\r\n" : "")
                    + "Connection: close\r\n\r\n";
            OutputStream out = connection.getOutputStream();
            out.write(head.getBytes(StandardCharsets.ISO_8859_1));
            out.write(content);
            out.flush();
        } catch (IOException e) {
            System.err.println("Jenkins stand-in: " + e.getMessage());
        }
    }

    private Reply handle(String method, URI uri, Map<String, String> headers, String body) {
        String path = uri.getPath();
        String base = "http://" + headers.get("Host");

        if (!authorization.equals(headers.get("Authorization"))) {
            return new Reply(401, "text/html", errorPage(401, "Unauthorized",
                    "Invalid password/token for user (the stand-in accepts one user:token)"), null);
        }
        if (method.equals("GET") && path.equals("/crumbIssuer/api/json")) {
            String session = UUID.randomUUID().toString();
            String crumb = UUID.randomUUID().toString().replace("-", "");
            crumbsBySession.put(session, crumb);
            return new Reply(200, "application/json", "{\"_class\":\"hudson.security.csrf.DefaultCrumbIssuer\","
                    + "\"crumb\":\"" + crumb + "\",\"crumbRequestField\":\"Jenkins-Crumb\"}",
                    "Set-Cookie: JSESSIONID.stub=" + session + "; Path=/; HttpOnly");
        }
        if (method.equals("POST") && !validCrumb(headers)) {
            return new Reply(403, "text/html", errorPage(403, "Forbidden", "No valid crumb was included in the request"), null);
        }

        // Only a top-level /job/name path matches, unlike Jenkins, which also serves jobs inside
        // folders as /job/a/job/b/...; here such paths fall through to a 404.
        Matcher job = Pattern.compile("/job/([^/]+)/(api/json|config\\.xml|buildWithParameters|build)").matcher(path);
        Matcher queued = Pattern.compile("/queue/item/(\\d+)/api/json").matcher(path);
        Matcher credential = Pattern.compile(CREDENTIALS + "/credential/([^/]+)/config\\.xml").matcher(path);

        if (method.equals("POST") && path.equals("/createItem")) {
            String name = query(uri).get("name");
            if (name == null || jobs.putIfAbsent(name, body) != null) {
                return new Reply(400, "text/plain", "A job already exists with the name " + name, null);
            }
            return new Reply(200, "text/plain", "", null);
        }
        if (job.matches()) {
            String name = job.group(1);
            String action = job.group(2);
            if (!jobs.containsKey(name)) {
                return new Reply(404, "text/html", errorPage(404, "Not Found", "No job named " + name), null);
            }
            if (action.equals("api/json")) {
                // _class here is always WorkflowJob, whatever config.xml was posted, whereas
                // Jenkins reports the class of the job's actual type, such as a freestyle project.
                return new Reply(200, "application/json", "{\"_class\":\"org.jenkinsci.plugins.workflow.job.WorkflowJob\","
                        + "\"name\":\"" + name + "\",\"url\":\"" + base + "/job/" + name + "/\",\"nextBuildNumber\":"
                        + (lastBuilds.computeIfAbsent(name, n -> new AtomicInteger()).get() + 1) + "}", null);
            }
            if (action.equals("config.xml")) {
                if (method.equals("POST")) jobs.put(name, body);
                return new Reply(200, "application/xml", method.equals("POST") ? "" : jobs.get(name), null);
            }
            int number = lastBuilds.computeIfAbsent(name, n -> new AtomicInteger()).incrementAndGet();
            int id = queueIds.incrementAndGet();
            List<String> parameters = new ArrayList<>();
            query(uri).forEach((key, value) ->
                    parameters.add("{\"name\":\"" + key + "\",\"value\":\"" + value + "\"}"));
            // The queue item gets executable, with a build number and URL, immediately. In
            // Jenkins, executable appears only once the item leaves the queue and a build starts,
            // and that is also when the build number is assigned.
            queue.put(id, "{\"id\":" + id + ",\"task\":{\"name\":\"" + name + "\"},"
                    + "\"actions\":[{\"parameters\":[" + String.join(",", parameters) + "]}],"
                    + "\"executable\":{\"number\":" + number + ",\"url\":\"" + base + "/job/" + name + "/" + number + "/\"}}");
            return new Reply(201, "text/plain", "", "Location: " + base + "/queue/item/" + id + "/");
        }
        if (method.equals("GET") && queued.matches() && queue.containsKey(Integer.valueOf(queued.group(1)))) {
            return new Reply(200, "application/json", queue.get(Integer.valueOf(queued.group(1))), null);
        }
        if (method.equals("POST") && path.equals(CREDENTIALS + "/createCredentials")) {
            String id = tag(body, "id");
            if (id == null || credentials.putIfAbsent(id, body) != null) {
                return new Reply(409, "text/plain", "A credential with id " + id + " already exists", null);
            }
            return new Reply(200, "text/plain", "", null);
        }
        if (credential.matches() && credentials.containsKey(credential.group(1))) {
            if (method.equals("POST")) credentials.put(credential.group(1), body);
            return new Reply(200, "application/xml", method.equals("POST") ? ""
                    : credentials.get(credential.group(1)).replaceAll("<password>.*?</password>", "<password>{hidden}</password>"), null);
        }
        return new Reply(404, "text/html", errorPage(404, "Not Found", "Nothing is served at " + path), null);
    }

    private boolean validCrumb(Map<String, String> headers) {
        Matcher session = Pattern.compile("JSESSIONID\\.stub=([^;\\s]+)").matcher(String.valueOf(headers.get("Cookie")));
        String crumb = session.find() ? crumbsBySession.get(session.group(1)) : null;
        return crumb != null && crumb.equals(headers.get("Jenkins-Crumb"));
    }

    private static Map<String, String> query(URI uri) {
        Map<String, String> values = new LinkedHashMap<>();
        if (uri.getRawQuery() != null) {
            for (String pair : uri.getRawQuery().split("&")) {
                String[] keyValue = pair.split("=", 2);
                values.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8),
                        keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
            }
        }
        return values;
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b = in.read(); b != -1 && b != '\n'; b = in.read()) {
            if (b != '\r') line.write(b);
        }
        return line.toString(StandardCharsets.ISO_8859_1);
    }

    private static String tag(String xml, String name) {
        Matcher value = Pattern.compile("<" + name + ">(.*?)</" + name + ">").matcher(xml);
        return value.find() ? value.group(1).trim() : null;
    }

    private static String reason(int code) {
        switch (code) {
            case 200: return "OK";
            case 201: return "Created";
            case 400: return "Bad Request";
            case 401: return "Unauthorized";
            case 403: return "Forbidden";
            case 404: return "Not Found";
            case 409: return "Conflict";
            default: return "Server Error";
        }
    }

    private static String errorPage(int code, String reason, String detail) {
        return "<!DOCTYPE html><html><head><title>Error " + code + " " + reason + "</title></head>"
                + "<body><h2>HTTP ERROR " + code + " " + reason + "</h2><p>" + detail + "</p></body></html>";
    }
}
