/*
 * Tests JenkinsService against one JenkinsStub, which is started before all the tests in this
 * class and stopped after them, so jobs, builds, queue items and credentials persist across tests.
 * That is why each test uses its own job name, and the credential test depends only on its own
 * three calls. TOKEN is a user:password pair that the service gets as is and that fromJenkins
 * sends as HTTP Basic. Both are public static because ExecutionStreamTest reads the stub the same
 * way.
 */
package com.automation.toolmanager.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.automation.toolmanager.RecordingEmitter;

import jenkins.JenkinsStub;

public class JenkinsServiceTest {

    public static final String TOKEN = "admin:secret";
    private static JenkinsStub jenkins;

    private final JenkinsService service = new JenkinsService();

    @BeforeAll
    static void startJenkins() throws Exception {
        jenkins = JenkinsStub.start(0, TOKEN);
    }

    @AfterAll
    static void stopJenkins() throws Exception {
        jenkins.stop();
    }

    /** What the stand-in serves at an address, read as a Jenkins user would. */
    public static String fromJenkins(String url) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create(url)).header("Authorization",
                "Basic " + Base64.getEncoder().encodeToString(TOKEN.getBytes(StandardCharsets.UTF_8))).build();
        return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body();
    }

    /**
     * The fixed values are branch dev, credential id git-cred, project demo, a test-set run of
     * smoke.json, and the cron spec "H 2 * * *". Only the job name, repository, environment and
     * token vary.
     */
    private Map<String, Object> trigger(String jobName, String repoUrl, String environment, String token) {
        return service.createAndTriggerJob(jobName, repoUrl, "dev", "git-cred", environment, null,
                jenkins.url(), token, "demo", true, "smoke.json", "H 2 * * *");
    }

    @Test
    void createAndTriggerJobCreatesThenUpdatesTheJobAndReturnsItsBuild() throws Exception {
        Map<String, Object> first = trigger("smoke", "/srv/git/one.git", "staging", TOKEN);
        assertEquals(true, first.get("success"));
        // The build number is compared with 1L because the result map holds a Long, and an Integer
        // 1 would not be equal to it.
        assertEquals(1L, first.get("buildNumber"));
        assertEquals(jenkins.url() + "/job/smoke/", first.get("jobUrl"));
        assertEquals(jenkins.url() + "/job/smoke/1/", first.get("buildUrl"));

        // The same job name a second time must update the job rather than fail. The second build
        // is number 2, and the config now names repository two and lists prod first among the
        // choices.
        Map<String, Object> second = trigger("smoke", "/srv/git/two.git", "prod", TOKEN);
        assertEquals(2L, second.get("buildNumber"));
        String config = fromJenkins(jenkins.url() + "/job/smoke/config.xml");
        assertTrue(config.contains("GIT_REPO_URL    = '/srv/git/two.git'"));
        assertTrue(config.contains("GIT_CREDENTIALS = 'git-cred'"));
        assertTrue(config.contains("choice(name: 'Environment', choices: ['prod', 'dev', 'testing', 'staging']"));
        // queueUrl must end with a slash, because api/json is appended directly.
        String queued = fromJenkins(second.get("queueUrl") + "api/json");
        assertTrue(queued.contains("{\"name\":\"Branch\",\"value\":\"dev\"}"));
        assertTrue(queued.contains("{\"name\":\"Environment\",\"value\":\"prod\"}"));
    }

    @Test
    void createAndExecuteJenkinsJobStreamsItsStepsToTheEmitter() throws Exception {
        RecordingEmitter emitter = new RecordingEmitter();
        // The emitter overload must stream each step, including the session-cookie step, and must
        // leave a job named regression on the stub.
        Map<String, Object> result = service.createAndExecuteJenkinsJob("regression", null, "main", "dev",
                "/srv/git/one.git", "main", null, jenkins.url(), TOKEN, "demo", false, null, "", emitter);

        assertEquals(true, result.get("success"));
        assertTrue(emitter.text().contains("Session cookie acquired"));
        assertTrue(emitter.text().contains("BUILD TRIGGERED SUCCESSFULLY"));
        assertTrue(fromJenkins(jenkins.url() + "/job/regression/api/json").contains("\"name\":\"regression\""));
    }

    @Test
    void gitCredentialIsCreatedThenRefreshedThenUpdated() {
        // Three calls with the same id: the first creates the credential, a new password alone
        // gives PASSWORD_UPDATED, and a changed description gives UPDATED.
        assertEquals("CREATED", service.createOrUpdateGitCredential(
                "git-cred", "bot", "pw1", "Git bot", jenkins.url(), TOKEN).get("action"));
        assertEquals("PASSWORD_UPDATED", service.createOrUpdateGitCredential(
                "git-cred", "bot", "pw2", "Git bot", jenkins.url(), TOKEN).get("action"));
        assertEquals("UPDATED", service.createOrUpdateGitCredential(
                "git-cred", "bot", "pw3", "Another description", jenkins.url(), TOKEN).get("action"));
    }

    @Test
    void defaultPipelineRunsTheTestSetOrTestng() {
        // With a test set, smoke.json becomes testsets/smoke.xml. Without one, the pipeline runs
        // testng.xml and never mentions testsets/.
        String testSet = service.getDefaultConfigXml("/srv/git/one.git", "main", "creds", "demo", true, "smoke.json", "");
        assertTrue(testSet.contains("mvn test -DsuiteFile=testsets/smoke.xml"));
        String whole = service.getDefaultConfigXml("/srv/git/one.git", "main", "creds", "demo", false, null, "");
        assertTrue(whole.contains("mvn test -DsuiteFile=testng.xml"));
        assertFalse(whole.contains("testsets/"));
    }

    @Test
    void wrongTokenFailsNamingThe401() {
        // A wrong password makes the stub answer 401. The service reports this as success false,
        // with the status in its message, rather than throwing.
        Map<String, Object> result = trigger("refused", "/srv/git/one.git", "dev", "admin:wrong");
        assertEquals(false, result.get("success"));
        assertTrue(result.get("message").toString().contains("HTTP 401"));
    }
}
