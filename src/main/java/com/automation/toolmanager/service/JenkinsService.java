/*
 * Drives a Jenkins server over its HTTP API with Basic authentication to create or update a
 * pipeline job, start a build of it, and create or update a username/password credential. Each of
 * the three Jenkins operations resolves the server URL and token in order: request value, then
 * environment variable, then built-in default. Each then fetches a CSRF crumb with its session
 * cookie and sends XML or trigger POSTs carrying that crumb and cookie. Each returns a map with a
 * "success" flag and a message instead of throwing. The job flows fetch the crumb again after the
 * job is written and before the build is triggered. One job flow polls the queue item for a build
 * number, and the other streams progress lines to a server-sent-events emitter. Pipeline and
 * credential XML are built by string concatenation, and JSON and XML replies are read with
 * substring searches rather than a parser.
 */
package com.automation.toolmanager.service;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.stereotype.Service;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

/**
 * Spring singleton with no instance fields, so calls share no state; each public call resolves its
 * own URL, token, crumb and cookie and passes them down as arguments.
 */
@Service
public class JenkinsService {

    private static final Logger logger = Logger.getLogger(JenkinsService.class.getName());

    // ════════════════════════════════════════════════════════════
    //  ENV HELPERS
    // ════════════════════════════════════════════════════════════
    private String getJenkinsUrl() {
        // Read on every call, so a change to the environment variable takes effect without
        // rebuilding the bean; a blank or whitespace-only value falls back to the local default
        // port 9090.
        String url = System.getenv("JENKINS_URL");
        return (url != null && !url.trim().isEmpty()) ? url.trim() : "http://localhost:9090";
    }

    private String getJenkinsToken() {
        String token = System.getenv("JENKINS_TOKEN");
        // The value is Base64-encoded whole by basicAuth, so it must already be in user:secret
        // form; a blank variable falls back to the built-in default.
        return (token != null && !token.trim().isEmpty()) ? token.trim() : "admin:YOUR_JENKINS_API_TOKEN";
    }

    private String resolveJenkinsUrl(String req) {
        return (req != null && !req.trim().isEmpty()) ? req.trim() : getJenkinsUrl();
    }

    /**
     * Same precedence as the URL: a non-blank request token, trimmed, else the environment or
     * default token.
     */
    private String resolveJenkinsToken(String req) {
        return (req != null && !req.trim().isEmpty()) ? req.trim() : getJenkinsToken();
    }

    // ════════════════════════════════════════════════════════════
    //  HTTP HELPERS
    // ════════════════════════════════════════════════════════════
    private String basicAuth(String token) {
        // Encodes the UTF-8 bytes of the whole token, for example "u:p" gives "Basic dTpw".
        return "Basic " + Base64.getEncoder().encodeToString(token.getBytes(StandardCharsets.UTF_8));
    }

    /** Open a connection with Basic Auth + Accept header + optional session cookie */
    private HttpURLConnection openConn(String urlStr, String token, String sessionCookie) throws IOException {
        // Every request in this class goes through here, so all of them carry the same auth,
        // Accept header and timeouts.
        HttpURLConnection conn = (HttpURLConnection) new URL(urlStr).openConnection();
        // triggerBuild depends on this as well, because the queue Location header is only visible
        // when the redirect is not followed.
        conn.setInstanceFollowRedirects(false); // we handle redirects ourselves
        conn.setRequestProperty("Authorization", basicAuth(token));
        conn.setRequestProperty("Accept", "application/json, text/plain, */*");
        // An empty string, which is what extractSessionCookie returns when the server set no
        // cookie, sends no Cookie header at all.
        if (sessionCookie != null && !sessionCookie.isEmpty()) {
            conn.setRequestProperty("Cookie", sessionCookie);
        }
        // 15 s to connect and 20 s per read; a stalled server surfaces as an IOException that the
        // calling operation turns into a failure message.
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(20000);
        return conn;
    }

    /** Read stream as trimmed string */
    private String readStream(InputStream is) {
        // getErrorStream returns null when the response has no body, so this guard lets error
        // paths call readStream directly.
        if (is == null)
            return "";
        try (BufferedReader br = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {
            StringBuilder sb = new StringBuilder();
            String line;
            // Lines are rejoined with "\n" and the result is trimmed, so original line endings and
            // surrounding whitespace are not preserved.
            while ((line = br.readLine()) != null)
                sb.append(line).append("\n");
            return sb.toString().trim();
        } catch (Exception e) {
            // Any read failure also yields "", so callers see the same value for an unreadable
            // body as for an empty one.
            return "";
        }
    }

    /** Extract Set-Cookie value(s) from response headers */
    private String extractSessionCookie(HttpURLConnection conn) {
        // Joins the name=value part of every Set-Cookie header with "; ", so headers "a=1; Path=/"
        // and "b=2; HttpOnly" become "a=1; b=2", ready to send back as one Cookie header.
        StringBuilder cookies = new StringBuilder();
        Map<String, List<String>> headers = conn.getHeaderFields();
        List<String> setCookies = headers.get("Set-Cookie");
        if (setCookies != null) {
            for (String c : setCookies) {
                // just grab the name=value part (before first ;)
                String cookiePart = c.split(";")[0];
                if (cookies.length() > 0)
                    cookies.append("; ");
                cookies.append(cookiePart);
            }
        }
        // Returns "" rather than null when no cookie was set, which openConn and the callers treat
        // as no cookie.
        return cookies.toString();
    }

    /** Extract a JSON string value by key (simple, no library) */
    private String extractJson(String json, String key) {
        // Matches only the compact form with no whitespace around the colon and a string value.
        // The value ends at the next double quote. For {"crumb":"ab12"} and key crumb the search
        // text ends just before a, and the result is ab12.
        String search = "\"" + key + "\":\"";
        // The search text includes the closing quote of the key, so looking up crumb does not
        // match inside "crumbRequestField":.
        int idx = json.indexOf(search);
        if (idx < 0)
            return null;
        int start = idx + search.length();
        int end = json.indexOf("\"", start);
        // An empty string value gives end == start and therefore null, the same as a missing key.
        return end > start ? json.substring(start, end) : null;
    }

    /**
     * When Jenkins returns an HTML error page, extract the <title> and
     * <h2> content
     * so the log shows meaningful info instead of raw HTML noise.
     */
    private String extractHtmlError(String html, int code) {
        // Builds a one-line summary for exception messages, so the message shown to the user names
        // the status code and, for HTML pages, the page title and first h2 text.
        if (html == null || html.isEmpty())
            return "HTTP " + code + " (empty body)";
        // Bodies that are not HTML, such as plain text or JSON errors, are passed through whole
        // after the status code.
        if (!html.contains("<html") && !html.contains("<!DOCTYPE"))
            return "HTTP " + code + ": " + html;

        // Pull out <title>
        String title = "";
        int t1 = html.indexOf("<title>");
        int t2 = html.indexOf("</title>");
        // The offset 7 is the length of "<title>", so the substring starts right after the opening
        // tag.
        if (t1 >= 0 && t2 > t1)
            title = html.substring(t1 + 7, t2).trim();

        // Pull out first <h2>
        String h2 = "";
        // The search is for "<h2" without ">" so an h2 with attributes still matches; the content
        // then starts after the first ">" that follows it.
        int h2s = html.indexOf("<h2");
        int h2e = html.indexOf("</h2>", h2s);
        // When no h2 exists, h2s is -1 and the close-tag search runs from the start, so the h2s >=
        // 0 check is what rejects that case.
        if (h2s >= 0 && h2e > h2s) {
            int gt = html.indexOf(">", h2s);
            if (gt >= 0 && gt < h2e)
                h2 = html.substring(gt + 1, h2e).trim();
        }

        // A page linking to the login form marks the call as rejected by auth. A 403 login page
        // titled X yields "HTTP 403 [AUTH FAILED — redirected to login page] | Title: X".
        boolean isLogin = html.contains("/login?from=");
        return "HTTP " + code
                + (isLogin ? " [AUTH FAILED — redirected to login page]" : "")
                + (!title.isEmpty() ? " | Title: " + title : "")
                + (!h2.isEmpty() ? " | Error: " + h2 : "");
    }

    /**
     * Fetch the crumb + crumbRequestField along with session cookie.
     * Returns a Map with keys: "crumb", "field", "cookie"
     * Empty map if CSRF disabled (404) or no crumb could be fetched.
     */
    private Map<String, String> fetchCrumbWithSession(String jenkinsUrl, String token) {
        // Callers test containsKey("crumb") to know whether CSRF headers are sent; the map holds
        // field, crumb and cookie together, or nothing.
        Map<String, String> result = new HashMap<>();
        try {
            String url = jenkinsUrl.replaceAll("/+$", "") + "/crumbIssuer/api/json";
            logger.info("Fetching crumb from: " + url);
            // Sent without a cookie; the cookie set by this reply is stored beside the crumb so
            // later POSTs carry the same session the crumb was issued in.
            HttpURLConnection conn = openConn(url, token, null);
            conn.setRequestMethod("GET");
            int code = conn.getResponseCode();
            logger.info("Crumb fetch → HTTP " + code);

            // A 404 from the crumb issuer is read as CSRF protection being off, and the empty map
            // makes later POSTs omit the crumb header.
            if (code == 404) {
                logger.info("CSRF disabled — no crumb needed");
                return result; // empty map = no crumb
            }
            if (code == 200) {
                // Save session cookie
                String sessionCookie = extractSessionCookie(conn);
                String body = readStream(conn.getInputStream());
                logger.info("Crumb body   : " + body);
                logger.info("Crumb cookie : " + (sessionCookie.isEmpty() ? "(none)" : "(present)"));

                String field = extractJson(body, "crumbRequestField");
                String crumb = extractJson(body, "crumb");
                // If either value is missing, nothing is stored, not even the cookie, so the
                // caller proceeds as if CSRF were disabled.
                if (field != null && crumb != null) {
                    result.put("field", field);
                    result.put("crumb", crumb);
                    result.put("cookie", sessionCookie);
                    // Only the first 8 characters of the crumb reach the log.
                    logger.info("Crumb OK: " + field + "=" + crumb.substring(0, Math.min(8, crumb.length())) + "...");
                }
            } else {
                // Other statuses such as 401 or 403 do not fail here; the empty map lets the flow
                // continue, and the later POST reports the real error.
                logger.warning("Crumb fetch HTTP " + code + " — proceeding without crumb");
            }
        } catch (Exception e) {
            // Connection errors are also swallowed, so an unreachable server is first reported by
            // the job or credential request that follows.
            logger.warning("Crumb fetch error: " + e.getMessage());
        }
        return result;
    }

    /**
     * POST with Basic Auth + session cookie + crumb header + optional body.
     * Follows redirects manually: 303 switches to GET, other redirects repeat
     * the POST.
     */
    private int postWithAuth(String urlStr, String token, String contentType, byte[] body,
            Map<String, String> crumbInfo) throws IOException {
        // The cookie is local to this call and may be replaced on each hop, while the crumb stays
        // the one passed in.
        String cookie = crumbInfo.getOrDefault("cookie", "");
        String currentUrl = urlStr;

        // At most five requests are made; if every one is a 301/302/307/308 redirect, the loop
        // ends and the method throws.
        for (int i = 0; i < 5; i++) { // max 5 hops
            HttpURLConnection conn = openConn(currentUrl, token, cookie);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", contentType);

            // CSRF crumb (may be null-field if disabled)
            String field = crumbInfo.get("field");
            String crumb = crumbInfo.get("crumb");
            // The crumb header is re-sent on every hop, so a redirect to another path on the same
            // server still passes the CSRF check.
            if (field != null && crumb != null) {
                conn.setRequestProperty(field, crumb);
            }

            // Output is enabled even with no body; writing nothing and closing the stream still
            // sends a POST with Content-Length 0.
            conn.setDoOutput(true);
            if (body != null && body.length > 0) {
                conn.setRequestProperty("Content-Length", String.valueOf(body.length));
                try (OutputStream os = conn.getOutputStream()) {
                    os.write(body);
                }
            } else {
                conn.setRequestProperty("Content-Length", "0");
                conn.getOutputStream().close();
            }

            // getResponseCode is what sends the request and waits for the reply; headers and
            // cookies below are read from that reply.
            int code = conn.getResponseCode();
            logger.info("POST " + currentUrl + " → HTTP " + code);

            // Update cookie if server issued a new one
            String newCookie = extractSessionCookie(conn);
            // A non-empty Set-Cookie replaces the whole cookie string for the following hops
            // rather than being merged into it.
            if (!newCookie.isEmpty())
                cookie = newCookie;

            if (code == 301 || code == 302 || code == 303 || code == 307 || code == 308) {
                String location = conn.getHeaderField("Location");
                if (location == null)
                    throw new IOException("Redirect with no Location header");

                // Make absolute if relative
                if (location.startsWith("/")) {
                    URL base = new URL(currentUrl);
                    location = base.getProtocol() + "://" + base.getHost()
                            + (base.getPort() != -1 ? ":" + base.getPort() : "") + location;
                }
                logger.info("Redirect → " + location);
                currentUrl = location;

                // 303 always → GET (no body)
                if (code == 303) {
                    // One GET is made and its status is returned as is, with no further redirect
                    // or 4xx check.
                    return doGet(currentUrl, token, cookie);
                }
                // 301/302/307/308 → keep POST on next hop
                continue;
            }

            // Any 4xx or 5xx ends the call with an IOException whose message is the HTML summary
            // of the error body.
            if (code >= 400) {
                String errBody = readStream(conn.getErrorStream());
                throw new IOException(extractHtmlError(errBody, code));
            }
            // Any status not handled above, 2xx in the usual case, is returned to the caller,
            // which only logs it.
            return code;
        }
        throw new IOException("Too many redirects for: " + urlStr);
    }

    /** Simple GET that follows no redirects, returns status code */
    private int doGet(String urlStr, String token, String cookie) throws IOException {
        // Uses the same headers and timeouts as every other request but sends no crumb, since a
        // GET needs none.
        HttpURLConnection conn = openConn(urlStr, token, cookie);
        conn.setRequestMethod("GET");
        return conn.getResponseCode();
    }

    // ════════════════════════════════════════════════════════════
    //  JOB EXISTS CHECK
    // ════════════════════════════════════════════════════════════
    private boolean jobExists(String jenkinsUrl, String token, String jobName, String cookie) {
        try {
            // The job name is inserted into the path without URL encoding, so "my-job" gives
            // ".../job/my-job/api/json".
            String url = jenkinsUrl.replaceAll("/+$", "") + "/job/" + jobName + "/api/json";
            HttpURLConnection conn = openConn(url, token, cookie);
            conn.setRequestMethod("GET");
            int code = conn.getResponseCode();
            logger.info("Job exists check [" + jobName + "] → HTTP " + code);
            // Only 200 counts as existing, so a 403 or 404 both lead createOrUpdateJob to the
            // create path.
            return code == 200;
        } catch (Exception e) {
            return false; // safest: assume not existing → will create
        }
    }

    // ════════════════════════════════════════════════════════════
    //  CREATE / UPDATE JOB
    // ════════════════════════════════════════════════════════════
    private void createOrUpdateJob(String jenkinsUrl, String token, String jobName, String configXml,
            Map<String, String> crumbInfo) throws IOException {

        // The existence check reuses the cookie from the crumb fetch so it runs in the same
        // session as the POST that follows.
        String cookie = crumbInfo.getOrDefault("cookie", "");
        boolean exists = jobExists(jenkinsUrl, token, jobName, cookie);

        String postUrl;
        // An existing job is overwritten by posting the whole config.xml; a new one is created
        // through createItem with the name as a query parameter, also not encoded.
        if (exists) {
            postUrl = jenkinsUrl.replaceAll("/+$", "") + "/job/" + jobName + "/config.xml";
            logger.info("Updating job: " + jobName);
        } else {
            postUrl = jenkinsUrl.replaceAll("/+$", "") + "/createItem?name=" + jobName;
            logger.info("Creating job: " + jobName);
        }

        // Encoded as UTF-8 to match the encoding declared in the XML prolog produced by
        // getDefaultConfigXml.
        byte[] body = configXml.getBytes(StandardCharsets.UTF_8);
        // A failure status or too many redirects throws out of here and ends the calling public
        // operation before any build is triggered.
        int code = postWithAuth(postUrl, token, "application/xml", body, crumbInfo);
        logger.info("Job " + (exists ? "updated" : "created") + " → HTTP " + code);
    }

    // ════════════════════════════════════════════════════════════
    //  TRIGGER BUILD
    // ════════════════════════════════════════════════════════════
    private String triggerBuild(String jenkinsUrl, String token, String jobName,
            Map<String, String> params, Map<String, String> crumbInfo) throws IOException {

        // ── DEBUG: log everything ──────────────────────────────
        logger.info("=== triggerBuild DEBUG ===");
        // Only the first 10 characters of the token are logged; a token shorter than that is
        // logged whole.
        logger.info("Token (first 10) : " + token.substring(0, Math.min(10, token.length())));
        logger.info("Crumb field      : " + crumbInfo.get("field"));
        logger.info("Crumb value      : " + crumbInfo.get("crumb"));
        logger.info("Cookie           : " + (crumbInfo.getOrDefault("cookie", "").isEmpty()
                ? "(EMPTY — may cause 500!)"
                : "(present)"));

        // Keys and values are form-encoded, so Branch=feature/x becomes "Branch=feature%2Fx". The
        // params map is a HashMap, so pair order in the query is not fixed.
        StringBuilder qs = new StringBuilder();
        if (params != null) {
            for (Map.Entry<String, String> e : params.entrySet()) {
                if (qs.length() > 0)
                    qs.append("&");
                qs.append(URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8)).append("=")
                        .append(URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8));
            }
        }
        // With parameters the URL is ".../job/a/buildWithParameters?Branch=main&Environment=dev"
        // in some order; with none or a null map it is ".../job/a/build".
        String triggerUrl = jenkinsUrl.replaceAll("/+$", "") + "/job/" + jobName
                + (qs.length() > 0 ? "/buildWithParameters?" + qs : "/build");

        logger.info("Trigger URL : " + triggerUrl);

        String cookie = crumbInfo.getOrDefault("cookie", "");
        // Sent with the session cookie from the refreshed crumb, which is why callers fetch a new
        // crumb right before calling this method.
        HttpURLConnection conn = openConn(triggerUrl, token, cookie);
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        conn.setRequestProperty("Content-Length", "0");
        String field = crumbInfo.get("field");
        String crumb = crumbInfo.get("crumb");
        if (field != null && crumb != null)
            conn.setRequestProperty(field, crumb);
        conn.setDoOutput(true);
        // Closing the empty output stream sends the POST with no body; parameters travel only in
        // the query string.
        conn.getOutputStream().close();

        // Use HttpURLConnection directly (not postWithAuth) so we
        // can read the Location header WITHOUT following the redirect.
        int code = conn.getResponseCode();
        logger.info("Trigger HTTP code : " + code);
        // A failure throws with the summarised body, so the public flow reports it instead of
        // polling a queue item that does not exist.
        if (code >= 400) {
            String errBody = readStream(conn.getErrorStream());
            throw new IOException(extractHtmlError(errBody, code));
        }
        // Location is the queue item URL when present; it may be null, and pollQueue then returns
        // 0 immediately.
        String location = conn.getHeaderField("Location");
        logger.info("Queue location : " + location);
        return location;
    }

    // ════════════════════════════════════════════════════════════
    //  POLL QUEUE → GET BUILD NUMBER
    // ════════════════════════════════════════════════════════════
    private long pollQueue(String queueUrl, String token, String cookie, int maxWaitSec) {
        // Returns 0 both when there is no queue URL and when no build number appears in time, so 0
        // means unknown.
        if (queueUrl == null)
            return 0;
        // A queue URL ".../queue/item/12/" becomes ".../queue/item/12/api/json".
        String apiUrl = queueUrl.replaceAll("/+$", "") + "/api/json";
        // maxWaitSec sets the number of attempts, one per second; request time comes on top, so
        // the real wait can exceed maxWaitSec seconds.
        for (int i = 0; i < maxWaitSec; i++) {
            try {
                // Sleeps before the first request as well, giving the server a second to move the
                // item out of the queue.
                Thread.sleep(1000);
                HttpURLConnection conn = openConn(apiUrl, token, cookie);
                conn.setRequestMethod("GET");
                if (conn.getResponseCode() == 200) {
                    String body = readStream(conn.getInputStream());
                    // The number search starts at "executable" so earlier numeric fields in the
                    // reply are skipped. In {"id":12,"executable":{"number":42}} the result is 42.
                    int execIdx = body.indexOf("\"executable\"");
                    if (execIdx >= 0) {
                        String sub = body.substring(execIdx);
                        Matcher number = Pattern.compile("\"number\"\\s*:\\s*(\\d+)").matcher(sub);
                        if (number.find()) {
                            long num = Long.parseLong(number.group(1));
                            logger.info("Build number: #" + num);
                            return num;
                        }
                    }
                }
                logger.info("Waiting for build... (" + (i + 1) + "/" + maxWaitSec + "s)");
            } catch (Exception e) {
                logger.warning("Poll error: " + e.getMessage());
            }
        }
        return 0;
    }

    // ════════════════════════════════════════════════════════════
    //  PUBLIC: createAndTriggerJob
    // ════════════════════════════════════════════════════════════
    public Map<String, Object> createAndTriggerJob(
            String jobName,
            String repoUrl,
            String repoBranch,
            String repoToken,
            String environment,
            String projectFolder,
            String jenkinsUrlReq,
            String jenkinsTokenReq, String projectName, boolean isTestset,
            String fileName, String schedule) {

        // Synchronous flow: crumb, config XML, create or update, fresh crumb, trigger, poll queue.
        // Any exception is turned into success=false with its message.
        Map<String, Object> result = new HashMap<>();
        try {
            // The crumb is fetched a second time after the job is written, so the trigger POST
            // uses a crumb and cookie obtained after the job change.
            logger.info("===== START createAndTriggerJob [" + jobName + "] =====");

            String jenkinsUrl = resolveJenkinsUrl(jenkinsUrlReq);
            String jenkinsToken = resolveJenkinsToken(jenkinsTokenReq);

            logger.info("Jenkins URL            : " + jenkinsUrl);
            // Only the first 10 characters of the token are logged.
            logger.info("Token (first 10 chars) : " + jenkinsToken.substring(0, Math.min(10, jenkinsToken.length())));

            // ── 1. Fetch crumb + session cookie ──────────────
            Map<String, String> crumbInfo = fetchCrumbWithSession(jenkinsUrl, jenkinsToken);

            // ── 2. Build default config XML ───────────────────
            String configXml = getDefaultConfigXml(repoUrl, repoBranch, environment, repoToken, projectName, isTestset,
                    fileName, schedule);

            // ── 3. Create or update the job ───────────────────
            createOrUpdateJob(jenkinsUrl, jenkinsToken, jobName, configXml, crumbInfo);

            // ── 4. Re-fetch crumb after job exists ────────────
            crumbInfo = fetchCrumbWithSession(jenkinsUrl, jenkinsToken);

            // ── 5. Build parameters ───────────────────────────
            String branch = (repoBranch != null && !repoBranch.trim().isEmpty()) ? repoBranch.trim() : "main";
            // Blank values default to main and dev after trimming; these become the Branch and
            // Environment build parameters, the same names the generated XML declares.
            String env = (environment != null && !environment.trim().isEmpty()) ? environment.trim() : "dev";

            // Both keys are always present, so triggerBuild always uses buildWithParameters for
            // this flow.
            Map<String, String> params = new HashMap<>();
            params.put("Branch", branch);
            params.put("Environment", env);

            // ── 6. Trigger build ──────────────────────────────
            String queueUrl = triggerBuild(jenkinsUrl, jenkinsToken, jobName, params, crumbInfo);

            // ── 7. Try to get build number ────────────────────
            String cookie = crumbInfo.getOrDefault("cookie", "");
            // Waits about 30 seconds at most; 0 means the build had not started in that time, and
            // the message then says queued.
            long buildNum = pollQueue(queueUrl, jenkinsToken, cookie, 30);
            String buildUrl = jenkinsUrl.replaceAll("/+$", "") + "/job/" + jobName
                    + (buildNum > 0 ? "/" + buildNum + "/" : "/");

            logger.info("===== END createAndTriggerJob SUCCESS =====");
            result.put("success", true);
            result.put("message", "✅ Job [" + jobName + "] triggered"
                    + (buildNum > 0 ? " — Build #" + buildNum : " — queued"));
            result.put("jobName", jobName);
            result.put("jobUrl", jenkinsUrl.replaceAll("/+$", "") + "/job/" + jobName + "/");
            // Stored as a long, with 0 when the build number is unknown.
            result.put("buildNumber", buildNum);
            result.put("buildUrl", buildUrl);
            // May be null when the trigger reply had no Location header.
            result.put("queueUrl", queueUrl);
            result.put("branch", branch);
            result.put("environment", env);

        } catch (Exception e) {
            // Catches everything, runtime errors included; for HTTP failures the message is the
            // summary built by extractHtmlError.
            String err = "❌ Error communicating with Jenkins: " + e.getMessage();
            logger.log(Level.SEVERE, err, e);
            result.put("success", false);
            result.put("message", err);
        }
        return result;
    }

    // ════════════════════════════════════════════════════════════
    //  PUBLIC: createAndExecuteJenkinsJob (streams progress via SSE)
    // ════════════════════════════════════════════════════════════
    public Map<String, Object> createAndExecuteJenkinsJob(
            String jobName,
            String configXml,
            String branch,
            String environment,
            String repoUrl,
            String repoBranch,
            String repoToken,
            String jenkinsUrlReq,
            String jenkinsTokenReq, String projectName, boolean isTestset,
            String fName, String schedule,
            SseEmitter emitter) {

        // Same create-and-trigger steps as createAndTriggerJob, but each step is reported to the
        // emitter, a caller-supplied config XML can be used, and there is no queue polling, so no
        // build number is returned.
        Map<String, Object> result = new HashMap<>();

        try {
            // ── Header
            sendToConsole(emitter, "");
            sendToConsole(emitter, "┌───────────────────────────────────────────────────────────────┐");
            sendToConsole(emitter, "│  🚀 JENKINS JOB CREATION & EXECUTION STARTED               │");
            sendToConsole(emitter, "└───────────────────────────────────────────────────────────────┘");

            // Resolution happens inside the try, so a failure is reported to both the console and
            // the result map.
            String jenkinsUrl = resolveJenkinsUrl(jenkinsUrlReq);
            String jenkinsToken = resolveJenkinsToken(jenkinsTokenReq);

            sendToConsole(emitter, "│");
            sendToConsole(emitter, "├─ Jenkins URL   : " + jenkinsUrl);
            sendToConsole(emitter, "├─ Job Name      : " + jobName);
            // These display lines only replace null; a blank branch or environment is shown blank
            // here but replaced by main or dev before use further down.
            sendToConsole(emitter, "├─ Branch        : " + (branch != null ? branch : "main"));
            sendToConsole(emitter, "├─ Environment   : " + (environment != null ? environment : "dev"));
            sendToConsole(emitter, "├─ Repo URL      : " + (repoUrl != null ? repoUrl : "N/A"));
            // Tokens longer than 10 characters are cut to 10 plus "..."; shorter tokens are shown
            // to the console whole.
            sendToConsole(emitter, "├─ Token (first 10): "
                    + (jenkinsToken.length() > 10 ? jenkinsToken.substring(0, 10) + "..." : jenkinsToken));
            sendToConsole(emitter, "│");

            // ── Step 1: Fetch CSRF crumb
            sendToConsole(emitter, "├─ STEP 1: Fetching CSRF crumb + session...");
            // An empty map here is not an error; the flow continues without CSRF headers.
            Map<String, String> crumbInfo = fetchCrumbWithSession(jenkinsUrl, jenkinsToken);

            // The crumb key is present only when field and crumb were both parsed, so the field
            // shown here is never null.
            if (crumbInfo.containsKey("crumb")) {
                sendToConsole(emitter, "│   ✅ Crumb fetched: " + crumbInfo.get("field") + " = "
                        + crumbInfo.get("crumb").substring(0, Math.min(8, crumbInfo.get("crumb").length())) + "...");
            } else {
                sendToConsole(emitter, "│   ℹ️  No CSRF crumb needed (CSRF disabled on Jenkins)");
            }
            // The cookie key is stored only together with the crumb, so when no crumb was obtained
            // this always reports no session cookie.
            if (crumbInfo.containsKey("cookie") && !crumbInfo.get("cookie").isEmpty()) {
                sendToConsole(emitter, "│   ✅ Session cookie acquired");
            } else {
                sendToConsole(emitter, "│   ⚠️  No session cookie (may cause issues)");
            }

            // ── Step 2: Create or Update Job
            if (branch == null || branch.trim().isEmpty())
                branch = "main";
            // Blank values are replaced here; a non-blank branch is kept without trimming, unlike
            // createAndTriggerJob.
            if (environment == null || environment.trim().isEmpty())
                environment = "dev";

            // A non-blank caller XML is sent exactly as given; otherwise the default pipeline is
            // built with repoToken as the credentials id and the already defaulted environment.
            String xmlToUse = (configXml != null && !configXml.trim().isEmpty())
                    ? configXml
                    : getDefaultConfigXml(repoUrl, repoBranch, environment, repoToken, projectName, isTestset, fName,
                            schedule);

            sendToConsole(emitter, "│");
            sendToConsole(emitter, "├─ STEP 2: Creating/Updating Jenkins job...");
            sendToConsole(emitter, "│   📋 Job: " + jobName);
            // Reports the String length, which counts characters rather than UTF-8 bytes.
            sendToConsole(emitter, "│   📝 Config XML size: " + xmlToUse.length() + " bytes");

            // On failure this throws, which skips the remaining steps and prints the failure box
            // from the catch block.
            createOrUpdateJob(jenkinsUrl, jenkinsToken, jobName, xmlToUse, crumbInfo);
            sendToConsole(emitter, "│   ✅ Job ready");

            // ── Step 3: Re-fetch crumb after job creation
            sendToConsole(emitter, "│");
            sendToConsole(emitter, "├─ STEP 3: Re-fetching CSRF crumb for build trigger...");
            // Replaces the crumb and cookie from step 1; whether this fetch found a crumb is not
            // reported to the console.
            crumbInfo = fetchCrumbWithSession(jenkinsUrl, jenkinsToken);
            sendToConsole(emitter, "│");

            // ── Step 4: Build Parameters
            sendToConsole(emitter, "├─ STEP 4: Building build parameters...");
            // Both parameters are set, so the trigger always goes to buildWithParameters.
            Map<String, String> params = new HashMap<>();
            params.put("Branch", branch);
            params.put("Environment", environment);
            sendToConsole(emitter, "│   📦 Branch     = " + branch);
            sendToConsole(emitter, "│   📦 Environment = " + environment);
            sendToConsole(emitter, "│");

            // ── Step 5: Trigger Build
            sendToConsole(emitter, "├─ STEP 5: Triggering Jenkins build...");
            // Returns the queue URL or null; an HTTP failure throws into the catch block.
            String queueUrl = triggerBuild(jenkinsUrl, jenkinsToken, jobName, params, crumbInfo);
            // Built without a trailing slash, unlike the jobUrl of createAndTriggerJob.
            String jobUrl = jenkinsUrl.replaceAll("/+$", "") + "/job/" + jobName;

            sendToConsole(emitter, "│");
            sendToConsole(emitter, "├─ STEP 6: Build triggered successfully!");
            sendToConsole(emitter, "│");
            sendToConsole(emitter, "└───────────────────────────────────────────────────────────────┘");
            sendToConsole(emitter, "");
            sendToConsole(emitter, "┌───────────────────────────────────────────────────────────────┐");
            sendToConsole(emitter, "│  ✅✅✅ BUILD TRIGGERED SUCCESSFULLY! ✅✅✅                   │");
            sendToConsole(emitter, "└───────────────────────────────────────────────────────────────┘");
            sendToConsole(emitter, "│  📋 Job Name  : " + jobName);
            sendToConsole(emitter, "│  🔗 Job URL   : " + jobUrl);
            sendToConsole(emitter, "│  📬 Queue URL : " + (queueUrl != null ? queueUrl : "N/A"));
            sendToConsole(emitter, "│  🌿 Branch    : " + branch);
            sendToConsole(emitter, "│  🌐 Environment: " + environment);
            sendToConsole(emitter, "└───────────────────────────────────────────────────────────────┘");

            // success is true once the trigger request was accepted; the build itself may still be
            // queued or fail later.
            result.put("success", true);
            result.put("message", "Jenkins job [" + jobName + "] triggered. URL: " + jobUrl);
            result.put("jobUrl", jobUrl);
            result.put("jobName", jobName);
            result.put("queueUrl", queueUrl);

        } catch (Exception e) {
            // The same exception message goes to the console, the log and the result map.
            String error = "❌ Error in Jenkins job creation: " + e.getMessage();
            sendToConsole(emitter, "");
            sendToConsole(emitter, "┌───────────────────────────────────────────────────────────────┐");
            sendToConsole(emitter, "│  ❌❌❌ JENKINS JOB CREATION FAILED ❌❌❌                     │");
            sendToConsole(emitter, "└───────────────────────────────────────────────────────────────┘");
            sendToConsole(emitter, "│  Error: " + e.getMessage());
            sendToConsole(emitter, "└───────────────────────────────────────────────────────────────┘");

            logger.log(Level.SEVERE, error, e);
            result.put("success", false);
            result.put("message", error);
        }
        return result;
    }

    // ════════════════════════════════════════════════════════════
    //  PUBLIC: Default Jenkins pipeline XML
    // ════════════════════════════════════════════════════════════
    public String getDefaultConfigXml(String repoUrl, String repoBranch, String credsId, String projectName,
            boolean isTestSet, String fileName, String schedule) {
        // Convenience overload that fixes the environment to dev and passes credsId through as the
        // Git credentials id.
        return getDefaultConfigXml(repoUrl, repoBranch, "dev", credsId, projectName, isTestSet, fileName, schedule);
    }

    /**
     * Builds a full pipeline job config: Branch and Environment parameters, an optional timer
     * trigger, and a script that clones, builds, runs a Maven suite, publishes JUnit results and
     * an Allure report.
     */
    public String getDefaultConfigXml(String repoUrl, String repoBranch, String environment, String credsId,
            String projectName, boolean isTestSet, String fileName, String schedule) {
        // Test sets run their generated suite file; otherwise the default testng.xml
        String fName = isTestSet ? fileName : "testng.xml";

        // The command becomes one sh step inside the XML script element, so && is written as
        // &amp;&amp; and is read back as && when the XML is parsed.
        String command = "";
        if (isTestSet) {
            // The test-set file name has .json swapped for .xml under testsets/, so "smoke.json"
            // gives "-DsuiteFile=testsets/smoke.xml".
            command = "sh 'cd " + projectName + " &amp;&amp;  mvn test -DsuiteFile=testsets/"
                    + fName.replace(".json", ".xml") + "'\n";
        } else {
            // Outside test sets fName is always "testng.xml", so the step runs "mvn test
            // -DsuiteFile=testng.xml" in the project folder.
            command = "sh 'cd " + projectName + " &amp;&amp; mvn test -DsuiteFile=" + fName + "'\n";
        }

        // Blank or null environment falls back to dev after trimming.
        String env = (environment != null && !environment.trim().isEmpty()) ? environment.trim() : "dev";
        // The chosen environment is listed first, followed by the four standard names in fixed
        // order with no duplicate. "staging" gives staging, dev, testing, prod, while "qa" gives
        // qa, dev, testing, staging, prod. A Jenkins choice parameter defaults to its first entry.
        StringBuilder envChoices = new StringBuilder();
        envChoices.append("              <string>").append(env).append("</string>\n");
        for (String std : new String[] { "dev", "testing", "staging", "prod" }) {
            if (!std.equals(env)) {
                envChoices.append("              <string>").append(std).append("</string>\n");
            }
        }

        // Same order as the XML choices, written as a Groovy list, so "staging" gives 'staging',
        // 'dev', 'testing', 'prod'.
        StringBuilder groovyChoices = new StringBuilder();
        groovyChoices.append("'").append(env).append("'");
        for (String std : new String[] { "dev", "testing", "staging", "prod" }) {
            if (!std.equals(env)) {
                groovyChoices.append(", '").append(std).append("'");
            }
        }

        // Report paths are relative to the workspace and sit under the project folder the tests
        // were run in.
        String allureResultsPath = projectName + "/target/allure-results";
        String surefirePath = projectName + "/target/surefire-reports/*.xml";
        // Only null falls back to main; an empty branch string is kept and becomes an empty
        // default value.
        String branch = (repoBranch != null) ? repoBranch : "main";

        // Values are concatenated in without XML escaping, unlike the credential XML. Branch and
        // Environment are declared twice, in the job properties and in the pipeline parameters
        // block, with the same default and choices. The schedule string becomes the cron spec of a
        // timer trigger. The script runs in the sandbox, and the post block always publishes
        // Allure results and cleans the workspace.
        return "<?xml version=\"1.1\" encoding=\"UTF-8\"?>\n" +
                "<flow-definition plugin=\"workflow-job@1571.vb423c255d6d9\">\n" +
                "  <actions>\n" +
                "    <org.jenkinsci.plugins.pipeline.modeldefinition.actions.DeclarativeJobAction plugin=\"pipeline-model-definition@2.2277.v00573e73ddf1\"/>\n"
                +
                "    <org.jenkinsci.plugins.pipeline.modeldefinition.actions.DeclarativeJobPropertyTrackerAction plugin=\"pipeline-model-definition@2.2277.v00573e73ddf1\">\n"
                +
                "      <jobProperties/>\n" +
                "      <triggers/>\n" +
                "      <parameters>\n" +
                "        <string>Branch</string>\n" +
                "        <string>Environment</string>\n" +
                "      </parameters>\n" +
                "      <options/>\n" +
                "    </org.jenkinsci.plugins.pipeline.modeldefinition.actions.DeclarativeJobPropertyTrackerAction>\n"
                +
                "  </actions>\n" +
                "  <description/>\n" +
                "  <keepDependencies>false</keepDependencies>\n" +
                "  <properties>\n" +
                "    <hudson.model.ParametersDefinitionProperty>\n" +
                "      <parameterDefinitions>\n" +
                "        <hudson.model.StringParameterDefinition>\n" +
                "          <name>Branch</name>\n" +
                "          <defaultValue>" + branch + "</defaultValue>\n" +
                "          <trim>false</trim>\n" +
                "        </hudson.model.StringParameterDefinition>\n" +
                "        <hudson.model.ChoiceParameterDefinition>\n" +
                "          <name>Environment</name>\n" +
                "          <choices class=\"java.util.Arrays$ArrayList\">\n" +
                "            <a class=\"string-array\">\n" +
                envChoices +
                "            </a>\n" +
                "          </choices>\n" +
                "        </hudson.model.ChoiceParameterDefinition>\n" +
                "      </parameterDefinitions>\n" +
                "    </hudson.model.ParametersDefinitionProperty>\n" +
                "<org.jenkinsci.plugins.workflow.job.properties.PipelineTriggersJobProperty>\n" +
                "<triggers>\n" +
                "<hudson.triggers.TimerTrigger>\n" +
                "<spec>" + schedule + "</spec>\n" +
                "</hudson.triggers.TimerTrigger>\n" +
                "</triggers>\n" +
                "</org.jenkinsci.plugins.workflow.job.properties.PipelineTriggersJobProperty>" +
                "  </properties>\n" +
                "  <definition class=\"org.jenkinsci.plugins.workflow.cps.CpsFlowDefinition\" plugin=\"workflow-cps@4254.v0c8e228524ea\">\n"
                +
                "    <script>pipeline {\n" +
                "    agent any\n" +
                "    tools { maven 'Maven 3.9' }\n" +
                "    environment {\n" +
                "        GIT_CREDENTIALS = '" + credsId + "'\n" +
                "        GIT_REPO_URL    = '" + repoUrl + "'\n" +
                "        BRANCH_NAME_VAR = '" + branch + "'\n" +
                "    }\n" +
                "    parameters {\n" +
                "        string(name: 'Branch', defaultValue: '" + branch + "', description: 'Branch to execute')\n" +
                "        choice(name: 'Environment', choices: [" + groovyChoices + "], description: 'Test environment')\n"
                +
                "    }\n" +
                "    stages {\n" +
                "        stage('Clone Framework') {\n" +
                "            steps {\n" +
                "                echo \"Cloning branch: ${params.Branch}\"\n" +
                "                git branch: params.Branch, credentialsId: env.GIT_CREDENTIALS, url: env.GIT_REPO_URL\n"
                +
                "            }\n" +
                "        }\n" +
                "        stage('Setup Dependencies') {\n" +
                "            steps {\n" +
                "                sh 'cd " + projectName + " &amp;&amp; mvn clean install -U -DskipTests'\n" +
                "            }\n" +
                "        }\n" +
                "        stage('Execute Automation') {\n" +
                "            steps {\n" +
                "                echo \"Running tests on ${params.Environment}\"\n" +
                "                " + command +
                "            }\n" +
                "        }\n" +
                "        stage('Publish Results') {\n" +
                "            steps {\n" +
                "                junit '" + surefirePath + "'\n" +
                "            }\n" +
                "        }\n" +
                "    }\n" +
                "    post {\n" +
                "        always {\n" +
                "            allure([\n" +
                "                includeProperties: false,\n" +
                "                jdk: '',\n" +
                "                reportBuildPolicy: 'ALWAYS',\n" +
                "                results: [[path: '" + allureResultsPath + "']]\n" +
                "            ])\n" +
                "            script {\n" +
                "                def allureReportUrl = \"${env.BUILD_URL}allure\"\n" +
                "                echo '============================================'\n" +
                "                echo \"Allure Report URL: ${allureReportUrl}\"\n" +
                "                echo '============================================'\n" +
                "            }\n" +
                "            cleanWs()\n" +
                "        }\n" +
                "        success { echo 'Tests passed' }\n" +
                "        failure { echo 'Tests failed' }\n" +
                "    }\n" +
                "}</script>\n" +
                "    <sandbox>true</sandbox>\n" +
                "  </definition>\n" +
                "  <triggers/>\n" +
                "  <disabled>false</disabled>\n" +
                "</flow-definition>";
    }

    /**
     * A null emitter makes every console call a no-op, so the job flow can run with no listener.
     */
    private void sendToConsole(SseEmitter emitter, String message) {
        if (emitter != null) {
            try {
                // Each line goes out as a separate event named "message" whose data is the text.
                emitter.send(SseEmitter.event().data(message).name("message"));
            } catch (IOException e) {
                // A failed send is only logged, so a client that disconnects does not stop the job
                // flow.
                logger.log(Level.WARNING, "SSE send failed", e);
            }
        }
    }

    // ════════════════════════════════════════════════════════════
    //  PUBLIC: Create or Update Git Credential in Jenkins
    //
    //  Logic:
    //  1. Fetch existing credential XML from Jenkins
    //  2a. If NOT found → CREATE with supplied values
    //  2b. If found → POST the new config.xml (always includes the
    //      password); the reported action depends on whether username
    //      and description match the existing ones
    // ════════════════════════════════════════════════════════════
    public Map<String, Object> createOrUpdateGitCredential(
            String credentialId,
            String username,
            String password,
            String description,
            String jenkinsUrlReq,
            String jenkinsTokenReq) {

        // Steps: resolve URL and token, settle the id and description, fetch crumb and cookie,
        // read the existing credential, then create or overwrite it. The reply's action is
        // CREATED, PASSWORD_UPDATED or UPDATED.
        Map<String, Object> result = new HashMap<>();

        try {
            // Resolution happens inside the try, so its failures become a success=false result
            // like any other.
            String jenkinsUrl = resolveJenkinsUrl(jenkinsUrlReq);
            String jenkinsToken = resolveJenkinsToken(jenkinsTokenReq);

            logger.info("===== START createOrUpdateGitCredential [" + credentialId + "] =====");

            // A blank id is replaced by "git-credential-" plus the current epoch milliseconds, so
            // each such call targets a new credential.
            String safeId = (credentialId != null && !credentialId.trim().isEmpty())
                    ? credentialId.trim()
                    : "git-credential-" + System.currentTimeMillis();

            // Blank descriptions default to "Git credential for " followed by the username.
            String safeDesc = (description != null && !description.trim().isEmpty())
                    ? description.trim()
                    : "Git credential for " + username;

            // ── 1. Fetch CSRF crumb + session first ──────────────
            Map<String, String> crumbInfo = fetchCrumbWithSession(jenkinsUrl, jenkinsToken);
            // The same cookie is used for the read below, keeping the GET and the later POST in
            // one session.
            String cookie = crumbInfo.getOrDefault("cookie", "");

            // ── 2. Fetch existing credential config.xml ──────────
            CredentialContent existing = fetchCredentialContent(jenkinsUrl, jenkinsToken, safeId, cookie);

            // null means the store answered 404; every other non-200 status has already thrown.
            if (existing == null) {
                // ── 3a. CREATE new credential ─────────────────────
                logger.info("Credential [" + safeId + "] not found → CREATING");
                // Creation posts to the domain's createCredentials endpoint with the full XML,
                // password included.
                createCredential(jenkinsUrl, jenkinsToken, safeId, username, password, safeDesc, crumbInfo);

                result.put("action", "CREATED");
                result.put("success", true);
                result.put("credentialId", safeId);
                result.put("message", "✅ Credential [" + safeId + "] created successfully");

            } else {
                // ── 3b. Credential exists — compare username + description ──
                boolean usernameSame = username.equals(existing.username);
                // The existing values come back as "" when the tag is absent, so a credential with
                // no description never matches a default description.
                boolean descriptionSame = safeDesc.equals(existing.description);

                logger.info("Existing username    : " + existing.username + " | Requested: " + username + " | Match: "
                        + usernameSame);
                logger.info("Existing description : " + existing.description + " | Requested: " + safeDesc + " | Match: "
                        + descriptionSame);

                // Both branches call updateCredential with the same arguments; only the action
                // label and the message differ.
                if (usernameSame && descriptionSame) {
                    // ── 3c. Same username + description → refresh password only ─
                    logger.info("Username + description match → updating password in place");
                    // The posted XML still contains the username and description, which equal the
                    // stored ones here.
                    updateCredential(jenkinsUrl, jenkinsToken, safeId, username, password, safeDesc, crumbInfo);

                    result.put("action", "PASSWORD_UPDATED");
                    result.put("success", true);
                    result.put("credentialId", safeId);
                    result.put("message", "🔄 Credential [" + safeId + "] password refreshed (username unchanged)");

                } else {
                    // ── 3d. Username or description differs → update with new values
                    logger.info("Content mismatch → UPDATING credential [" + safeId + "]");
                    // Overwrites the whole credential config, so the new username, description and
                    // password all replace the stored ones.
                    updateCredential(jenkinsUrl, jenkinsToken, safeId, username, password, safeDesc, crumbInfo);

                    result.put("action", "UPDATED");
                    result.put("success", true);
                    result.put("credentialId", safeId);
                    // A changed username alone gives "✅ Credential [id] updated (username
                    // changed)"; both suffixes appear when both differ.
                    result.put("message",
                            "✅ Credential [" + safeId + "] updated"
                                    + (!usernameSame ? " (username changed)" : "")
                                    + (!descriptionSame ? " (description changed)" : ""));
                }
            }

        } catch (Exception e) {
            // Catches everything, so a missing crumb, a 403 or an unreachable server all come back
            // as success=false.
            String err = "❌ Error managing Jenkins credential: " + e.getMessage();
            logger.log(Level.SEVERE, err, e);
            result.put("success", false);
            result.put("message", err);
        }

        return result;
    }

    // ── Helper class to hold parsed credential fields ────────────
    private static class CredentialContent {
        String username;
        String description;

        /**
         * Null values are stored as "", so comparisons against them never throw.
         */
        CredentialContent(String username, String description) {
            this.username = username != null ? username : "";
            this.description = description != null ? description : "";
        }
    }

    // ── GET /credentials/store/system/domain/_/credential/{id}/config.xml
    private CredentialContent fetchCredentialContent(String jenkinsUrl, String token,
            String credentialId, String cookie) throws IOException {
        // The credential id is placed in the path without URL encoding.
        try {
            String url = jenkinsUrl.replaceAll("/+$", "")
                    + "/credentials/store/system/domain/_/credential/" + credentialId + "/config.xml";
            HttpURLConnection conn = openConn(url, token, cookie);
            conn.setRequestMethod("GET");

            int code = conn.getResponseCode();
            logger.info("Fetch credential config.xml [" + credentialId + "] → HTTP " + code);

            // 404 is the only status that means not found; the caller then creates the credential.
            if (code == 404)
                return null;
            // Any other non-200 status throws with the summarised error page, which stops the
            // operation before any write.
            if (code != 200) {
                logger.warning("Unexpected HTTP " + code + " fetching credential config");
                throw new IOException(extractHtmlError(readStream(conn.getErrorStream()), code));
            }

            String xml = readStream(conn.getInputStream());
            logger.info("Credential XML received (" + xml.length() + " chars)");

            // Reads the first username and description tags as plain text; entities such as &amp;
            // are left as they appear.
            String existingUsername = extractXmlTag(xml, "username");
            String existingDescription = extractXmlTag(xml, "description");
            return new CredentialContent(existingUsername, existingDescription);

        } catch (IOException e) {
            // Logs the failure and rethrows it unchanged, so the caller's catch block decides the
            // result.
            logger.warning("Error fetching credential content: " + e.getMessage());
            throw e;
        }
    }

    // ── Builds UsernamePasswordCredentialsImpl XML
    // ──────────────────────────────────
    private String buildCredentialXml(String credentialId, String username, String password, String description) {
        // Every value is XML-escaped before insertion; the credential is written with GLOBAL
        // scope.
        return "<?xml version=\"1.1\" encoding=\"UTF-8\"?>\n" +
                "<com.cloudbees.plugins.credentials.impl.UsernamePasswordCredentialsImpl>\n" +
                "  <scope>GLOBAL</scope>\n" +
                "  <id>" + xmlEscape(credentialId) + "</id>\n" +
                "  <description>" + xmlEscape(description) + "</description>\n" +
                "  <username>" + xmlEscape(username) + "</username>\n" +
                "  <password>" + xmlEscape(password) + "</password>\n" +
                "</com.cloudbees.plugins.credentials.impl.UsernamePasswordCredentialsImpl>";
    }

    /** Escape text for use as XML element content */
    private String xmlEscape(String s) {
        // The & replacement runs first so the ampersands of the entities added afterwards are not
        // escaped again, so "a<b&c" becomes "a&lt;b&amp;c".
        if (s == null)
            return null;
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }

    // ── POST /credentials/store/system/domain/_/createCredentials
    private void createCredential(String jenkinsUrl, String token, String credentialId,
            String username, String password, String description,
            Map<String, String> crumbInfo) throws IOException {

        // The full XML with the password goes to the store's createCredentials endpoint through
        // postWithAuth.
        String xml = buildCredentialXml(credentialId, username, password, description);
        String postUrl = jenkinsUrl.replaceAll("/+$", "")
                + "/credentials/store/system/domain/_/createCredentials";
        byte[] body = xml.getBytes(StandardCharsets.UTF_8);
        // Error statuses throw from postWithAuth; the returned code is only logged.
        int code = postWithAuth(postUrl, token, "application/xml", body, crumbInfo);
        logger.info("Create credential → HTTP " + code);
    }

    // ── POST /credentials/store/system/domain/_/credential/{id}/config.xml
    private void updateCredential(String jenkinsUrl, String token, String credentialId,
            String username, String password, String description,
            Map<String, String> crumbInfo) throws IOException {

        // Posting to the credential's own config.xml replaces the stored config with this XML.
        String xml = buildCredentialXml(credentialId, username, password, description);
        String postUrl = jenkinsUrl.replaceAll("/+$", "")
                + "/credentials/store/system/domain/_/credential/" + credentialId + "/config.xml";
        byte[] body = xml.getBytes(StandardCharsets.UTF_8);
        // Follows the same redirect, cookie and crumb handling as every other POST in this class.
        int code = postWithAuth(postUrl, token, "application/xml", body, crumbInfo);
        logger.info("Update credential → HTTP " + code);
    }

    /**
     * Takes the text between the first opening tag and the first closing tag, trimmed, so
     * "<username> bob </username>" gives "bob". A tag with attributes does not match. A missing
     * tag or a close before the open gives "".
     */
    private String extractXmlTag(String xml, String tag) {
        String open = "<" + tag + ">";
        String close = "</" + tag + ">";
        int start = xml.indexOf(open);
        int end = xml.indexOf(close);
        if (start >= 0 && end >= 0 && end > start) {
            return xml.substring(start + open.length(), end).trim();
        }
        return "";
    }
}
