/*
 * Runs executions end to end in the order the service needs. A POST first queues a run and returns
 * a sessionId, and then a GET on /api/json/stream/{sessionId} reads the server-sent events until
 * the service ends the stream. Each test expects the AUTOMATION_PATH folder to exist, so it is
 * created before each one. The Jenkins test starts its own JenkinsStub and reuses TOKEN and
 * fromJenkins from JenkinsServiceTest to read back the job that was created and the parameters
 * that were queued.
 */
package com.automation.toolmanager.controller;

import static com.automation.toolmanager.service.JenkinsServiceTest.TOKEN;
import static com.automation.toolmanager.service.JenkinsServiceTest.fromJenkins;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.boot.test.web.server.LocalServerPort;

import jenkins.JenkinsStub;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class ExecutionStreamTest {

    @Autowired
    private TestRestTemplate rest;

    @LocalServerPort
    private int port;

    private final Path automationPath = Path.of(System.getenv("AUTOMATION_PATH"));

    @BeforeEach
    void automationFolder() throws Exception {
        Files.createDirectories(automationPath);
    }

    /**
     * Asserts that success is true before returning the session, so a refused queue fails here and
     * not later as a stream with a null id.
     */
    private String queue(String endpoint, Map<String, String> request) {
        Map<?, ?> answer = rest.postForObject("/api/json/" + endpoint, request, Map.class);
        assertEquals(true, answer.get("success"));
        return (String) answer.get("sessionId");
    }

    /** The whole event stream of a session, read until the service completes it. */
    private String stream(String sessionId) throws Exception {
        // The two-minute timeout bounds a stream that the service never completes: send then
        // throws instead of hanging the build.
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/api/json/stream/" + sessionId))
                .timeout(Duration.ofMinutes(2)).build();
        return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body();
    }

    @Test
    void localRunStreamsTheTestSetSuiteInTheAutomationPath() throws Exception {
        // The expected command shows how the file name becomes the suite: smoke.json becomes
        // -DsuiteFile=testsets/smoke.xml, run with the automation folder as the working directory.
        String events = stream(queue("executeLocal",
                Map.of("fileName", "smoke.json", "frameworkType", "SEL_UI", "executionMode", "Local")));

        assertTrue(events.contains("data:[SYSTEM] Executing command: mvn test -DsuiteFile=testsets/smoke.xml"));
        assertTrue(events.contains("data:[SYSTEM] Working directory: " + automationPath));
        assertTrue(events.contains("event:exit"));
    }

    @Test
    void seleniumApiRunStreamsItsTestClass() throws Exception {
        // This request has no fileName, and the SEL_API_AUTO type is expected to run a fixed test
        // class instead of a suite.
        String events = stream(queue("executeLocal", Map.of("frameworkType", "SEL_API_AUTO", "executionMode", "Local")));

        assertTrue(events.contains("Executing command: mvn test -Dtest=com.automation.apitests.tests.ApiMainTest"));
        assertTrue(events.contains("event:exit"));
    }

    @Test
    void jenkinsRunCreatesAndTriggersTheJob() throws Exception {
        JenkinsStub jenkins = JenkinsStub.start(0, TOKEN);
        try {
            String events = stream(queue("executeInJenkinsWithConsole", Map.of("fileName", "nightly.json",
                    "frameworkType", "SEL_UI", "projectName", "demo", "repoUrl", "/srv/git/target.git",
                    "repoBranch", "main", "environment", "staging", "jenkinsUrl", jenkins.url(), "jenkinsToken", TOKEN)));

            assertTrue(events.contains("BUILD TRIGGERED SUCCESSFULLY"));
            // The stub is started fresh for this test, so the first queued build is queue item 1,
            // and it must carry the staging environment as a parameter.
            assertTrue(fromJenkins(jenkins.url() + "/job/nightly/config.xml").contains("testsets/nightly.xml"));
            assertTrue(fromJenkins(jenkins.url() + "/queue/item/1/api/json").contains("{\"name\":\"Environment\",\"value\":\"staging\"}"));
        } finally {
            // Stopped in finally so that a failing assertion does not leave the stub running.
            jenkins.stop();
        }
    }

    @Test
    void unknownSessionGivesTheErrorEvent() throws Exception {
        // The whole body is compared exactly: an event line, a data line and the blank line that
        // ends an SSE event. No exit event follows, so the stream ends right after the error.
        assertEquals("event:error\ndata:[ERROR] No pending execution for session: 42\n\n", stream("42"));
    }
}
