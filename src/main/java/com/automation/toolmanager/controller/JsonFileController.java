/*
 * Receives test-run and project-setup requests over HTTP under /api/json and hands the real work
 * to injected git, Jenkins, npm and script services. A test run takes two calls: executeLocal (or
 * its Jenkins wrapper) files a request in a static map under a fresh session id and returns that
 * id, and stream later removes the entry and runs it, sending progress through a Server-Sent
 * Events emitter. initializeFramework drives a longer sequence of git, file and npm steps that
 * places a base framework in <automation path>/<project>/<project>, optionally syncing it with a
 * target repository first and pushing it afterwards. Private helpers build error replies, test
 * framework-type strings, clean names and delete folders.
 */
package com.automation.toolmanager.controller;

import com.automation.toolmanager.Constants;
import com.automation.toolmanager.model.InitializeFrameworkRequest;
import com.automation.toolmanager.model.SaveJsonRequest;
import com.automation.toolmanager.model.ScriptRequest;
import com.automation.toolmanager.model.SplitJsonResponse;
import com.automation.toolmanager.service.GitOperationService;
import com.automation.toolmanager.service.JenkinsService;
import com.automation.toolmanager.service.JsonFileService;
import com.automation.toolmanager.service.NpmSetupService;
import com.automation.toolmanager.service.ScriptExecutionService;
import com.automation.toolmanager.service.SseEmitterRegistry;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

@RestController
@RequestMapping("/api/json")
@CrossOrigin(originPatterns = "${ALLOWED_ORIGINS:http://localhost:[*],http://127.0.0.1:[*]}", maxAge = 3600)
public class JsonFileController {

    /**
     * Shared by all instances; getAutomationPath logs the resolved path through it at INFO on
     * every call.
     */
    private static final Logger logger = Logger.getLogger(JsonFileController.class.getName());

    @Autowired
    private JsonFileService jsonFileService;

    @Autowired
    private JenkinsService jenkinsService;

    @Autowired
    private GitOperationService gitOperationService;

    @Autowired
    private ObjectMapper objectMapper;

    @Autowired
    private NpmSetupService npmSetupService;

    @Autowired
    SseEmitterRegistry sseEmitterRegistry;

    @Autowired
    private ScriptExecutionService scriptExecutionService;

    private SseEmitter frameworkEmitter;


    /**
     * Queue of runs waiting for their stream call, keyed by session id; it is static and
     * concurrent because the POST that fills it and the GET that drains it arrive on different
     * request threads. Within this class only stream removes entries.
     */
    private static final Map<String, ScriptRequest> pendingRequests = new ConcurrentHashMap<>();
    /**
     * Exposed through getApiPendingRequests; executeLocal and stream in this class put to and take
     * from ApiController's own map instead of this one.
     */
    private static final Map<String, ApiController.ApiExecutionRequest> apiPendingRequests = new ConcurrentHashMap<>();
    /**
     * Last session id handed out; it starts at 0 and only grows, which nextSessionId relies on for
     * uniqueness.
     */
    private static final AtomicLong lastSessionId = new AtomicLong();



    /**
     * Resolves the automation root through Constants afresh on each call rather than caching it,
     * so a change in its source shows up on the next request; initializeFramework answers 500 when
     * it comes back null or blank.
     */
    public String getAutomationPath() {
        String path = Constants.resolveAutomationPath();
        logger.info("AUTOMATION_PATH = " + path);
        return path;
    }

    /** The current time in milliseconds, made unique: requests in the same millisecond get the next ones. */
    private static String nextSessionId() {
        // Example: with last at 1000 and the clock at 1000 the result is 1001; a second call in
        // the same millisecond gets 1002; once the clock reads 2000 the id jumps to 2000. The
        // atomic update keeps two threads from receiving the same id.
        return String.valueOf(lastSessionId.updateAndGet(last -> Math.max(last + 1, System.currentTimeMillis())));
    }

    /**
     * Builds a failed SplitJsonResponse with the given status and message and no session id.
     */
    private ResponseEntity<SplitJsonResponse> status(HttpStatus status, String message) {
        return ResponseEntity.status(status)
                .body(new SplitJsonResponse(false, message, null, null, 0, 0, null));
    }

//    FOR API AUTOMATION
//    =========================
    @PostMapping("/executeLocal")
    public ResponseEntity<SplitJsonResponse> executeLocal(@RequestBody SaveJsonRequest request) {

        // Only the three exact framework types API_AUTO, SEL_API_AUTO and PL_API_AUTO take this
        // branch; any other value, null included, falls through to the UI flow below. Both flows
        // only queue work and return a session id; nothing runs until the client opens
        // /stream/{sessionId}.
        if (isApiAutomation(request.getFrameworkType())) {
            request.setFramework(request.getFrameworkType());
            String sessionId = nextSessionId();
            try {
                String fwType = request.getFrameworkType();
                // Chooses which queue receives the request. SEL_API_AUTO is always Selenium-style
                // and PL_API_AUTO never is, because it starts with PL; API_AUTO counts only when
                // the class name starts with com.automation. or contains
                // apitests.tests.ApiMainTest, so API_AUTO with a null class name goes to the
                // script queue.
                boolean isSeleniumFramework = fwType.startsWith("SEL") ||
                        (!fwType.startsWith("PL") &&
                                request.getClassName() != null &&
                                (request.getClassName().startsWith("com.automation.") ||
                                        request.getClassName().contains("apitests.tests.ApiMainTest")));

                // Selenium-style API runs go into ApiController's map, and stream later builds a
                // mvn -Dtest command for them; every other API run becomes a ScriptRequest in this
                // class's pendingRequests.
                if (isSeleniumFramework) {
                    ApiController.ApiExecutionRequest apiRequest = new ApiController.ApiExecutionRequest();
                    apiRequest.setSaveJsonRequest(request);
                    apiRequest.setSessionId(sessionId);
                    ApiController.getApiPendingRequests().put(sessionId, apiRequest);
                } else {
                    pendingRequests.put(sessionId, createScriptRequest(request));
                }
                // HTTP 200 with success true and the session id as the last field; the client must
                // pass that id to stream to start the run.
                return ResponseEntity.status(HttpStatus.OK)
                        .body(new SplitJsonResponse(true, "API execution triggered", null, null, 0, 0, sessionId));
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Error in API executeLocal", e);
                // The message text is built by concatenation, so an exception without a message
                // shows the word null.
                return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                        .body(new SplitJsonResponse(false, "❌ API execution error: " + e.getMessage(), null, null, 0, 0, null));
            }
        }

        // NORMAL UI FLOW
        String sessionId = nextSessionId();
        try {
            ScriptRequest scriptRequest = new ScriptRequest();
            // The file name is required in this flow: a null name throws, lands in the catch and
            // yields HTTP 500 with no session id. Every ".json" occurrence is removed, e.g.
            // "smoke.json" becomes "smoke".
            String fileName = request.getFileName().replace(".json", "");
            scriptRequest.setCommand(fileName);
            // The execution mode is copied as the type; stream itself reads the mode from the
            // SaveJsonRequest, where "Jenkins" selects the Jenkins path.
            scriptRequest.setType(request.getExecutionMode());
            scriptRequest.setFileName(fileName);
            scriptRequest.setSaveJsonRequest(request);
            scriptRequest.setWorkingDirectory(getAutomationPath());

            // Only queued here; stream removes this entry and runs mvn test
            // -DsuiteFile=testsets/<fileName>.xml from it unless the framework type is
            // Playwright-based.
            pendingRequests.put(sessionId, scriptRequest);

            return ResponseEntity.status(HttpStatus.OK)
                    .body(new SplitJsonResponse(true, "Execution successfully triggered", null, null, 0, 0, sessionId));
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error in execute local", e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new SplitJsonResponse(false, "❌ Unexpected error: " + e.getMessage() + "\n\nCheck server logs for details.", null, null, 0, 0, null));
        }
    }


    /**
     * Builds the queued entry for API runs that are not Selenium-style; the command field is the
     * literal "API" and a missing file name defaults to "api_test". stream never reads the command
     * field; it picks the command itself from the framework type.
     */
    private ScriptRequest createScriptRequest(SaveJsonRequest request) {
        ScriptRequest scriptRequest = new ScriptRequest();
        String fileName = request.getFileName() != null ? request.getFileName().replace(".json", "") : "api_test";
        scriptRequest.setCommand("API");
        scriptRequest.setType(request.getExecutionMode());
        scriptRequest.setFileName(fileName);
        scriptRequest.setSaveJsonRequest(request);
        scriptRequest.setWorkingDirectory(getAutomationPath());
        return scriptRequest;
    }

    @PostMapping("/executeInJenkinsWithConsole")
    public ResponseEntity<SplitJsonResponse> executeInJenkinsWithConsole(@RequestBody SaveJsonRequest request) {
        try {
            // Forces the execution mode to Jenkins so that stream later takes the Jenkins branch,
            // then reuses executeLocal's queueing and session id; the catch covers anything that
            // escapes executeLocal, which has its own catches around most of its work.
            request.setExecutionMode("Jenkins");
            return executeLocal(request);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error in executeInJenkinsWithConsole", e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new SplitJsonResponse(false, "❌ Unexpected error: " + e.getMessage() + "\n\nCheck server logs for details.", null, null, 0, 0, null));
        }
    }

    /**
     * Runs the execution queued under sessionId and streams it: a Jenkins run creates and
     * triggers its job, any other run executes its command in the automation path.
     */
    @GetMapping(value = "/stream/{sessionId}", produces = MediaType.TEXT_EVENT_STREAM_VALUE)
    public SseEmitter stream(@PathVariable String sessionId) {
        // A timeout of 0 means the emitter never times out on its own; it stays open until
        // something completes it.
        SseEmitter emitter = new SseEmitter(0L);
        // Both maps are drained on every call, so a session id can be streamed only once; a second
        // stream call, or an unknown id, gets the error event. When both maps hold the id, the
        // SaveJsonRequest comes from the script queue while the non-null apiRequest still selects
        // the mvn -Dtest command.
        ScriptRequest scriptRequest = pendingRequests.remove(sessionId);
        ApiController.ApiExecutionRequest apiRequest = ApiController.getApiPendingRequests().remove(sessionId);
        SaveJsonRequest request = scriptRequest != null ? scriptRequest.getSaveJsonRequest()
                : apiRequest != null ? apiRequest.getSaveJsonRequest() : null;

        // Sends one event named "error" and completes at once, so the client receives the message
        // and the stream ends.
        if (request == null) {
            try {
                emitter.send(SseEmitter.event().name("error")
                        .data("[ERROR] No pending execution for session: " + sessionId));
            } catch (Exception e) {
                logger.warning("SSE emit failed: " + e.getMessage());
            }
            emitter.complete();
            return emitter;
        }

        // The Jenkins check reads the SaveJsonRequest's execution mode, so it applies to entries
        // from both queues, API runs included.
        if ("Jenkins".equals(request.getExecutionMode())) {
            String fileName = request.getFileName();
            // The job name is the file name without ".json", cleaned by sanitize; e.g. "Smoke
            // Test.json" becomes "Smoke_Test", and a null file name gives "default".
            String jobName = sanitize(fileName != null ? fileName.replace(".json", "") : null);
            // The Jenkins work runs on a background thread from CompletableFuture's default
            // executor so this method can return the emitter at once; the emitter is completed
            // after createAndExecuteJenkinsJob returns normally.
            CompletableFuture.runAsync(() -> {
                // The boolean argument is true only when the raw file name is non-blank; that raw
                // name, still ending in .json, is passed beside the sanitized job name, and the
                // emitter lets the service push events while it works.
                jenkinsService.createAndExecuteJenkinsJob(jobName, null, request.getRepoBranch(),
                        request.getEnvironment(), request.getRepoUrl(), request.getRepoBranch(),
                        request.getRepoToken(), request.getJenkinsUrl(), request.getJenkinsToken(),
                        request.getProjectName(), !isBlank(fileName), fileName, request.getSchedule(), emitter);
                emitter.complete();
            });
            return emitter;
        }

        // An API-queue entry runs mvn test -Dtest=<class>, falling back to
        // Constants.API_MAIN_TEST_CLASS when the class name is blank; a Playwright-based type runs
        // npx playwright test; anything else runs the suite file testsets/<fileName>.xml. In that
        // last case scriptRequest cannot be null, because request was non-null while apiRequest
        // was null.
        String command;
        if (apiRequest != null) {
            command = "mvn test -Dtest=" + defaultStr(request.getClassName(), Constants.API_MAIN_TEST_CLASS);
        } else if (isPlaywrightBased(request.getFrameworkType())) {
            command = "npx playwright test";
        } else {
            command = "mvn test -DsuiteFile=testsets/" + scriptRequest.getFileName() + ".xml";
        }
        logger.info("Streaming session " + sessionId + ": " + command);
        // The command runs in the automation root, not in a project subfolder, and the emitter is
        // handed to the service to write output to; this method returns it straight after the
        // call.
        scriptExecutionService.executeCommandInDirectory(command, getAutomationPath(), emitter);
        return emitter;
    }

//    =============================================
//    GIT INTEGRATION FOR FRAMEWORK
//    =================================



    /**
     * Initialize / sync a new automation project against its target repository.
     *
     * Full flow:
     * ──────────────────────────────────────────────────────────────────────────
     * CASE A – repoUrl PROVIDED
     *   STEP 1  Target repo at <AUTOMATION_PATH>/<projectName>:
     *             .git present     → URL changed: update remote + ensure branch
     *                                same URL:    commit/push, ensure branch, pull
     *             folder, no .git  → init git with remote + ensure branch
     *             missing          → git clone repoUrl
     *   STEP 2  Project folder <projectName> present inside the target repo?
     *   STEP 3  YES (already initialized):
     *              → pull, commit and push to repoUrl
     *              → return alreadyInitialized=true + pushed=true/false
     *           NO (new project):
     *              → clone base framework URL into <projectName>/<projectName>
     *              → remove .git from the cloned project folder
     *              → pull, then add/commit/push to repoUrl
     *              → npm install  (Playwright frameworks only)
     *              → return pushed=true
     *
     * CASE B – repoUrl BLANK  (local-only)
     *   STEP 1  Project folder present?
     *              YES → return alreadyInitialized=true (no push)
     *              NO  → clone base framework URL → remove .git → npm install
     *                     → return created locally (no push)
     *
     * Error handling:
     *   • Unmerged files after pull        → HTTP 409
     *   • Any other git / IO failure       → HTTP 500 with descriptive message
     *   • npm install failure              → HTTP 500
     */
    @PostMapping("/initializeFramework")
    public ResponseEntity<Map<String, Object>> initializeFramework(@RequestBody InitializeFrameworkRequest request) {

        logger.info("========== START: Initialize Framework ==========");

        // ── Validate request ──────────────────────────────────────────────────
        if (request == null) return serverErrorMap("Request body cannot be null");
        // A blank project name or base framework URL gives HTTP 400 before any file or git work;
        // the null-body check just above answers 500 instead.
        if (isBlank(request.getProjectName()))      return badRequestMap("projectName is required");
        if (isBlank(request.getBaseFrameworkUrl())) return badRequestMap("baseFrameworkUrl is required");

        String automationPath = getAutomationPath();
        // Checked only after the request fields, so a bad request is reported as 400 even when the
        // automation path is missing.
        if (automationPath == null || automationPath.trim().isEmpty()) {
            return serverErrorMap("AUTOMATION_PATH environment variable not set");
        }

        // Missing or blank branches fall back to main for both the target and the base framework
        // repository; defaultStr returns a given value untrimmed.
        String targetBranch = defaultStr(request.getRepoBranch(),           "main");
        String baseBranch   = defaultStr(request.getBaseFrameworkBranch(),  "main");
        // The trimmed name is used for every path below, so " demo " and "demo" address the same
        // folder.
        String projectName  = request.getProjectName().trim();
        boolean hasTargetRepo = !isBlank(request.getRepoUrl());

        Path automationRoot = Paths.get(automationPath).toAbsolutePath().normalize();
        Path projectRoot = Paths.get(automationPath, projectName).toAbsolutePath().normalize();
        // Keeps the project inside the automation root after normalization: "../other" resolves
        // outside it, and "." or "a/.." resolves to the root itself; both give HTTP 400 before
        // anything on disk is touched.
        if (!projectRoot.startsWith(automationRoot) || projectRoot.equals(automationRoot)) {
            return badRequestMap("projectName must name a folder inside the automation path");
        }

        try {

            // ════════════════════════════════════════════════════════════════
            // CASE A — TARGET REPO URL PROVIDED
            // ════════════════════════════════════════════════════════════════
            if (hasTargetRepo) {

                // ── STEP 1: locate / clone target repo into <AUTOMATION_PATH>/<projectName> ──
                Path targetRepoPath = Paths.get(automationPath, projectName);

                // The target repository sits directly at <automation path>/<project>, and the
                // framework goes one level deeper, in a folder of the same name. hasGitFolder is
                // true when .git exists as either a file or a folder.
                File targetRepoDir = targetRepoPath.toFile();
                boolean hasGitFolder = targetRepoDir.exists() && new File(targetRepoDir, ".git").exists();

                if (hasGitFolder) {
                    // Remote URLs are compared after normalizeUrl, so forms the service treats as
                    // equal do not count as a change; a differing remote is repointed and the
                    // existing folder is reused rather than cloned again.
                    String existingRemote = gitOperationService.getRemoteUrl(targetRepoDir.getAbsolutePath(), null);
                    String normalizedExisting  = gitOperationService.normalizeUrl(existingRemote);
                    String normalizedRequested = gitOperationService.normalizeUrl(request.getRepoUrl());

                    boolean urlChanged = !normalizedExisting.equals(normalizedRequested);

                    if (urlChanged) {
                        // ── URL changed → SET new remote, do NOT pull yet ────────
                        logger.info("STEP 1: URL changed → updating remote origin\n" +
                                "  OLD: " + existingRemote + "\n" +
                                "  NEW: " + request.getRepoUrl());

                        // No pull happens in this branch; the token goes along with the new URL,
                        // and the branch is ensured afterwards.
                        Map<String, Object> updateResult = gitOperationService.updateRemoteUrl(
                                targetRepoDir.getAbsolutePath(),
                                request.getRepoUrl(),
                                request.getRepoToken());

                        // A result map without a success entry makes this unboxing throw, which
                        // the outer catch turns into HTTP 500; the same holds for every success
                        // check below.
                        if (!(Boolean) updateResult.get("success")) {
                            return serverErrorMap("❌ Failed to update remote URL:\n" + updateResult.get("message"));
                        }

                        Map<String, Object> branchResult = gitOperationService.ensureBranch(
                                targetRepoDir.getAbsolutePath(), targetBranch);

                        if (!(Boolean) branchResult.get("success")) {
                            return serverErrorMap("❌ Failed to switch branch:\n" + branchResult.get("message"));
                        }

                        logger.info("✅ Remote updated + branch ready: " + branchResult.get("message"));

                    } else {
                        // With an unchanged remote, local changes are committed and pushed first
                        // and that result is ignored; then the branch is ensured, an
                        // upstream-synced push runs with its result also ignored, and only the
                        // branch and pull results can stop the flow.
                        gitOperationService.addCommitPush(targetRepoDir.getAbsolutePath(), targetBranch,
                                request.getRepoToken(), "Code committed succesfully", null);
                        // ── URL unchanged → ensure branch, sync push, then pull ────────
                        Map<String, Object> branchResult = gitOperationService.ensureBranch(
                                targetRepoDir.getAbsolutePath(), targetBranch);

                        if (!(Boolean) branchResult.get("success")) {
                            return serverErrorMap("❌ Failed to switch branch:\n" + branchResult.get("message"));
                        }

                        logger.info("✅ Remote updated + branch ready: " + branchResult.get("message"));

                        gitOperationService.executeGitPushWithUpstreamSync(targetRepoDir.getAbsolutePath(), targetBranch);
                        logger.info("STEP 1: Same URL → git pull [" + targetRepoPath + "]");
                        Map<String, Object> pullResult = gitOperationService.pullRepository(
                                targetRepoDir.getAbsolutePath(), targetBranch,
                                request.getRepoToken(), null);

                        if (!(Boolean) pullResult.get("success")) {
                            return serverErrorMap("❌ Failed to pull target repo:\n" + pullResult.get("message"));
                        }
                        logger.info("Pulled: " + pullResult.get("message"));
                    }

                } else if (targetRepoDir.exists()) {
                    // ── No .git folder ───────────────────────
                    logger.info("STEP 1: Folder exists but no .git → initializing git and setting remote to target repo");
                    // A plain folder without .git is made into a repository pointed at the target
                    // URL and branch; no pull or clone happens in this branch, and STEP 3 pulls
                    // later.
                    Map<String, Object> gitConfigResult =gitOperationService .ensureGitRepositoryConfiguration(
                                    targetRepoDir.getAbsolutePath(),
                                    request.getRepoUrl(),
                                    targetBranch,
                                    request.getRepoToken(),
                                    null);

                    if (!(Boolean) gitConfigResult.get("success")) {
                        return serverErrorMap("❌ Failed to init git on existing folder:\n" + gitConfigResult.get("message"));
                    }
                    Map<String, Object> branchResult = gitOperationService.ensureBranch(targetRepoDir.getAbsolutePath(), targetBranch);
                    if (!(Boolean) branchResult.get("success")) {
                        return serverErrorMap("❌ Failed to switch branch:\n" + branchResult.get("message"));
                    }
                    logger.info("✅ Git initialized on existing local folder, remote → "
                            + request.getRepoUrl());
                } else {
                    // ── Nothing exists → clone target repo into AUTOMATION_PATH/<projectName> ──
                    logger.info("STEP 1: Fresh clone from target repo → [" + projectName + "]");
                    // Clones into automationPath under the folder name projectName, which is
                    // expected to yield the same targetRepoPath checked just below.
                    Map<String, Object> cloneResult = gitOperationService.cloneRepository(
                            request.getRepoUrl(), automationPath, targetBranch,
                            request.getRepoToken(), projectName);

                    if (!(Boolean) cloneResult.get("success")) {
                        return serverErrorMap("❌ Failed to clone target repo:\n" + cloneResult.get("message"));
                    }
                    logger.info("Cloned: " + cloneResult.get("message"));
                }

                // Verify target repo dir now exists before proceeding
                if (!targetRepoDir.exists()) {
                    // Mainly guards the clone branch, whose folder is created by the service; the
                    // other two branches began from a folder that already existed.
                    return serverErrorMap(
                            "❌ Target repo folder not found at: " + targetRepoPath);
                }

                // ── STEP 2: Is project folder present inside the repo? ──────────
                Path projectPath = targetRepoPath.resolve(projectName);

                // The project folder counts as present only when it is a non-empty directory, so
                // an empty folder, such as one made by mkdirs below before a clone that then
                // failed, is treated as a new project.
                boolean frameworkPresent = isFrameworkPresent(projectPath.toFile());
                logger.info("STEP 2: [" + projectPath + "] → present=" + frameworkPresent);

                if (frameworkPresent) {
                    // ── STEP 3A: Already initialized → pull, commit, push ──
                    logger.info("STEP 3A: Base framework present → pull + sync push to target repo");
                    // Pull and push run against the whole target repository, not only the project
                    // folder, under a commit message naming the project.
                    Map<String, Object> pushResult = gitOperationService.pullThenCommitPush(
                            targetRepoDir.getAbsolutePath(),
                            targetBranch,
                            request.getRepoToken(),
                            "Framework already present — sync push [" + projectName + "]",
                            null);

                    // ── CONFLICT: unmerged files left behind after pull ───────────────
                    if (Boolean.TRUE.equals(pushResult.get("hasConflict"))) {
                        // A conflict reply passes the service's map through unchanged as the body
                        // with HTTP 409, so its fields differ from the usual response built below.
                        return ResponseEntity.status(HttpStatus.CONFLICT).body(pushResult);
                    }

                    // A failed push here still answers HTTP 200: success and pushed both copy the
                    // service's success flag, false when missing, so callers must read them.
                    Map<String, Object> response = new HashMap<>();
                    response.put("success",          pushResult.getOrDefault("success", false));
                    response.put("alreadyInitialized", true);
                    response.put("hasTargetRepo",    true);
                    response.put("targetRepoFolder", targetRepoPath.toString());
                    response.put("projectFolder",    projectPath.toString());
                    response.put("pushed",           pushResult.getOrDefault("success", false));
                    response.put("pushMessage",      pushResult.get("message"));
                    response.put("message",
                            "✅ Base framework already exists at: " + projectPath +
                                    "\n🔀 Push result: "   + pushResult.get("message"));

                    logger.info("========== END: Initialize Framework (already initialized + pushed) ==========");
                    return ResponseEntity.ok(response);

                } else {
                    // ── STEP 3B: Fresh init → clone base FW into <projectName>/<projectName> ──
                    logger.info("STEP 3B: Cloning base framework into [" + projectPath + "]");

                    File targetDir = projectPath.toFile();
                    if (!targetDir.exists()) {
                        // mkdirs also creates any missing parents; its result is only logged.
                        boolean created = targetDir.mkdirs();
                        logger.info("Created project directory: " + targetDir.getAbsolutePath() + " → " + created);
                    }

                    // The base framework is cloned into the project folder itself rather than into
                    // a new subfolder, using its own branch and token, which may differ from the
                    // target repository's.
                    Map<String, Object> baseCloneResult = gitOperationService.cloneRepositoryIntoDirectory(
                            request.getBaseFrameworkUrl(),
                            targetDir.getAbsolutePath(),
                            baseBranch,
                            request.getBaseFrameworkToken());

                    if (!(Boolean) baseCloneResult.get("success")) {
                        return serverErrorMap(
                                "❌ Failed to clone base framework:\n" + baseCloneResult.get("message"));
                    }
                    logger.info("Base framework cloned: " + baseCloneResult.get("message"));

                    // ── STEP 4: Remove .git from the cloned project folder ────────────
                    File dotGit = new File(targetDir, ".git");
                    // Stays false when no .git folder exists and otherwise takes the
                    // deleteDirectory result; it is reported in the response.
                    boolean gitRemoved = false;

                    // Deleting the clone's own .git lets the outer target repository track the
                    // framework's files directly, since git otherwise treats a folder holding its
                    // own .git as a separate embedded repository. A .git that is a file rather
                    // than a folder is left in place.
                    if (dotGit.exists() && dotGit.isDirectory()) {
                        gitRemoved = deleteDirectory(dotGit);
                        logger.info("STEP 4: .git removed: " + gitRemoved);
                    } else {
                        logger.info("STEP 4: .git not found — nothing to remove");
                    }

                    // ── STEP 5: pull, then add → commit → push project folder to target repo ─────
                    logger.info("STEP 5 - 1: Pushing base framework to target repo...");
                    // Pulls before pushing so the commit below sits on top of the remote branch.
                    // On failure, a message containing CONFLICT in any letter case gives HTTP 409
                    // and anything else 500, with the service's map returned as the body plus a
                    // hasConflict entry.
                    Map<String, Object> pullResult = gitOperationService.pullRepository(targetRepoDir.getAbsolutePath(),targetBranch,request.getRepoToken(),null);
                    if (!(Boolean) pullResult.get("success")) {
                        boolean hasConflict = String.valueOf(pullResult.get("message")).toUpperCase().contains("CONFLICT");
                        pullResult.put("hasConflict", hasConflict);
                        return ResponseEntity.status(hasConflict ? HttpStatus.CONFLICT : HttpStatus.INTERNAL_SERVER_ERROR).body(pullResult);
                    }
                    logger.info("STEP 5 - 2: Pushing base framework to target repo...");
                    // Commits everything in the target repository, not only the new project
                    // folder; the message ends with the current time in milliseconds.
                    Map<String, Object> pushResult = gitOperationService.addCommitPush(
                            targetRepoDir.getAbsolutePath(),
                            targetBranch,
                            request.getRepoToken(),
                            "Initialize base framework: [" + projectName + "] – " + System.currentTimeMillis(),
                            null);

                    if (!(Boolean) pushResult.get("success")) {
                        // On a failed push, any .git folder in the project folder is deleted again
                        // before the 500 reply; the cloned files stay on disk, so the next call
                        // finds a non-empty folder and takes STEP 3A.
                        dotGit = new File(targetDir, ".git");
                        gitRemoved = false;

                        if (dotGit.exists() && dotGit.isDirectory()) {
                            gitRemoved = deleteDirectory(dotGit);
                            logger.info("STEP 5- 3: .git removed: " + gitRemoved);
                        }
                        return serverErrorMap(
                                "❌ Base framework cloned but push failed:\n" + pushResult.get("message"));
                    }
                    logger.info("Push successful: " + pushResult.get("message"));

                    // ── STEP 6: npm install (Playwright only) ────────────────────────
                    Map<String, Object> npmResult = null;
                    // npm install runs only for Playwright-based types, that is "Playwright" in
                    // any case or a type starting with PL; a failure here answers 500 even though
                    // the push above already succeeded.
                    if (isPlaywrightBased(request.getFrameworkType())) {
                        logger.info("STEP 6: Installing npm dependencies in ["
                                + targetDir.getAbsolutePath() + "]");
                        npmResult =
                                npmSetupService.installDependencies(targetDir.getAbsolutePath());

                        if (!(Boolean) npmResult.get("success")) {
                            return serverErrorMap(
                                    "❌ npm install failed on command ["
                                            + npmResult.get("failedCommand") + "]:\n" + npmResult.get("message"));
                        }
                        logger.info("✅ npm dependencies installed: " + npmResult.get("message"));
                    }

                    // npmResult is non-null whenever the npm fields are added, since the same
                    // isPlaywrightBased test guarded the install above and a failed install had
                    // already returned.
                    Map<String, Object> response = new HashMap<>();
                    response.put("success",             true);
                    response.put("alreadyInitialized",  false);
                    response.put("hasTargetRepo",       true);
                    response.put("targetRepoFolder",    targetRepoPath.toString());
                    response.put("projectFolder",       targetDir.getAbsolutePath());
                    response.put("gitRemoved",          gitRemoved);
                    response.put("baseFrameworkCloned", true);
                    response.put("pushed",              true);
                    if (isPlaywrightBased(request.getFrameworkType())) {
                        response.put("npmInstalled",        true);
                        response.put("npmMessage",          npmResult.get("message"));
                    }
                    response.put("message", "✅ Successfully pushed to repository!");


                    logger.info("========== END: Initialize Framework (Scenario A) ==========");
                    return ResponseEntity.ok(response);
                }
            }

            // ════════════════════════════════════════════════════════════════
            // CASE B — NO TARGET REPO URL (local-only framework setup)
            // ════════════════════════════════════════════════════════════════
            else {
                logger.info("STEP 1 (local-only): No target repo URL — local framework setup only");

                // Uses the same nested layout as Case A, <automation path>/<project>/<project>,
                // but the outer folder gets no git setup.
                Path localProjectPath = Paths.get(automationPath, projectName,projectName);
                File localProjectDir  = localProjectPath.toFile();

                // ── Step 2: Already initialized locally? ─────────────────────────────────────
                boolean frameworkPresent = isFrameworkPresent(localProjectDir);
                logger.info("STEP 2: [" + localProjectPath + "] → present=" + frameworkPresent);

                // Any existing files count as an initialized framework; nothing is pulled, changed
                // or installed on this path.
                if (frameworkPresent) {
                    Map<String, Object> response = new HashMap<>();
                    response.put("success",            true);
                    response.put("alreadyInitialized", true);
                    response.put("hasTargetRepo",      false);
                    response.put("projectFolder",      localProjectDir.getAbsolutePath());
                    response.put("pushed",             false);
                    response.put("message",
                            "✅ Base framework already exists locally at: " + localProjectPath
                                    + "\n📌 No target repo configured — local use only");

                    logger.info("========== END: Initialize Framework (Scenario B — already local) ==========");
                    return ResponseEntity.ok(response);
                }

                // ── Step 3: Clone base FW into AUTOMATION_PATH/<projectName>/<projectName> ─────────────────
                logger.info("STEP 3 (local-only): Cloning base framework into [" + localProjectPath + "]");

                if (!localProjectDir.exists()) {
                    boolean created = localProjectDir.mkdirs();
                    logger.info("Created local project dir: " + localProjectDir.getAbsolutePath() + " → " + created);
                }

                // Same clone as in Case A, into the project folder itself with the base
                // framework's branch and token.
                Map<String, Object> baseCloneResult = gitOperationService.cloneRepositoryIntoDirectory(
                        request.getBaseFrameworkUrl(),
                        localProjectDir.getAbsolutePath(),
                        baseBranch,
                        request.getBaseFrameworkToken());

                if (!(Boolean) baseCloneResult.get("success")) {
                    return serverErrorMap("❌ Failed to clone base framework:\n" + baseCloneResult.get("message"));
                }
                logger.info("Cloned locally: " + baseCloneResult.get("message"));

                // ── Step 4: Remove .git ───────────────────────────────────────────────────────
                File dotGit = new File(localProjectDir, ".git");
                boolean gitRemoved = false;
                // Removing .git drops the local copy's link to the base framework's repository,
                // the same way as in Case A.
                if (dotGit.exists() && dotGit.isDirectory()) {
                    gitRemoved = deleteDirectory(dotGit);
                    logger.info("STEP 4: .git removed: " + gitRemoved);
                } else {
                    logger.info("STEP 4: .git not found — nothing to remove");
                }

                // ── Step 5: npm install (Playwright only) ─────────────────────────────────────
                Map<String, Object> npmResult = null;
                if (isPlaywrightBased(request.getFrameworkType())) {
                    logger.info("STEP 5 (local): Installing npm dependencies in ["
                            + localProjectDir.getAbsolutePath() + "]");
                    npmResult = npmSetupService.installDependencies(localProjectDir.getAbsolutePath());
                    // A failed install returns 500 but leaves the cloned files, so the next call
                    // sees a non-empty folder and answers alreadyInitialized without installing
                    // again.
                    if (!(Boolean) npmResult.get("success")) {
                        return serverErrorMap("❌ npm install failed on command ["
                                + npmResult.get("failedCommand") + "]:\n" + npmResult.get("message"));
                    }
                    logger.info("✅ npm dependencies installed: " + npmResult.get("message"));
                }

                Map<String, Object> response = new HashMap<>();
                response.put("success",             true);
                response.put("alreadyInitialized",  false);
                response.put("hasTargetRepo",       false);
                response.put("projectFolder",       localProjectDir.getAbsolutePath());
                response.put("gitRemoved",          gitRemoved);
                response.put("baseFrameworkCloned", true);
                response.put("pushed",              false);
                if (isPlaywrightBased(request.getFrameworkType())) {
                    response.put("npmInstalled", true);
                    response.put("npmMessage",   npmResult.get("message"));
                }
                response.put("message", ("✅ Base framework cloned locally : " + localProjectDir.getAbsolutePath()));

                logger.info("========== END: Initialize Framework (Scenario B — local-only) ==========");
                return ResponseEntity.ok(response);
            }

        } catch (Exception e) {
            // Covers unexpected exceptions from either case, including a missing success entry
            // unboxed from a service map; the reply carries only the exception message.
            logger.log(Level.SEVERE, "Unexpected error in initializeFramework", e);
            return serverErrorMap("❌ Unexpected error: " + e.getMessage());
        }
    }

    @GetMapping("/checkAutomationPath")
    public ResponseEntity<Boolean> checkAutomationPath() {
        try {
            // Sends the service's boolean as the body; an exception gives HTTP 500 with an empty
            // body rather than false.
            return ResponseEntity.ok(jsonFileService.isAutomationPathValid());
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error checking path", e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).build();
        }
    }

    @GetMapping("/health")
    public ResponseEntity<Map<String, Object>> health() {
        try {
            // The UP body only shows that this controller answers; it checks none of the injected
            // services, and the timestamp is epoch milliseconds as a string.
            Map<String, Object> body = new HashMap<>();
            body.put("status", "UP");
            body.put("service", "JsonFileController");
            body.put("timestamp", String.valueOf(System.currentTimeMillis()));
            return ResponseEntity.ok(body);
        } catch (Exception e) {
            Map<String, Object> body = new HashMap<>();
            body.put("status", "DOWN");
            body.put("error", e.getMessage());
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(body);
        }
    }


    /**
     * Returns the live static map, not a copy, so callers that put or remove through it act on the
     * same queue that stream reads.
     */
    public static Map<String, ScriptRequest> getPendingRequests() {
        return pendingRequests;
    }

    @ExceptionHandler(Exception.class)
    public ResponseEntity<Map<String, Object>> handleException(Exception e) {
        logger.log(Level.SEVERE, "Unhandled exception", e);
        Map<String, Object> body = new HashMap<>();
        body.put("error", "An unexpected error occurred");
        body.put("message", e.getMessage());
        return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(body);
    }

    /**
     * SplitJsonResponse-shaped failure replies, matching the execution endpoints; the Map variants
     * below serve initializeFramework.
     */
    private ResponseEntity<SplitJsonResponse> badRequest(String msg) {
        return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                .body(new SplitJsonResponse(false, msg, null, null, 0, 0, null));
    }

    private ResponseEntity<SplitJsonResponse> serverError(String msg) {
        return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                .body(new SplitJsonResponse(false, msg, null, null, 0, 0, null));
    }

    /**
     * Map-shaped failure reply used by initializeFramework: success is false and message carries
     * the text; serverErrorMap below does the same with HTTP 500.
     */
    private ResponseEntity<Map<String, Object>> badRequestMap(String msg) {
        Map<String, Object> body = new HashMap<>();
        body.put("success", false);
        body.put("message", msg);
        return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(body);
    }

    private ResponseEntity<Map<String, Object>> serverErrorMap(String msg) {
        Map<String, Object> body = new HashMap<>();
        body.put("success", false);
        body.put("message", msg);
        return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(body);
    }

    /** A framework is "present" only when the folder exists AND contains at least one entry */
    private boolean isFrameworkPresent(File dir) {
        // listFiles returns null on an I/O error, which counts as not present.
        if (!dir.exists() || !dir.isDirectory()) return false;
        File[] files = dir.listFiles();
        return files != null && files.length > 0;
    }

    /** Recursively delete a directory */
    private boolean deleteDirectory(File dir) {
        // Children are deleted depth-first and their results ignored; the return value is the
        // delete of dir itself, which fails while any child remains, so true means the whole tree
        // is gone.
        if (dir.isDirectory()) {
            File[] children = dir.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteDirectory(child);
                }
            }
        }
        return dir.delete();
    }

    private boolean isBlank(String s) {
        // Whitespace-only strings count as blank, as does null.
        return s == null || s.trim().isEmpty();
    }

    private int defaultInt(Integer v, int d) {
        // Zero and negative values fall back to the default, e.g. defaultInt(0, 5) gives 5 and
        // defaultInt(3, 5) gives 3.
        return (v != null && v > 0) ? v : d;
    }

    private String defaultStr(String v, String d) {
        // A whitespace-only value falls back to d, but a non-blank value is returned as given,
        // surrounding spaces included.
        return (v != null && !v.trim().isEmpty()) ? v : d;
    }

    private String sanitize(String name) {
        if (name == null) return "default";
        // Trims, replaces each character other than letters, digits, underscore and hyphen with
        // "_", collapses runs of "_", then strips leading and trailing "_". Example: " my test..v2
        // " becomes "my_test_v2"; a name made only of symbols, such as "@@", ends as an empty
        // string.
        return name.trim()
                .replaceAll("[^a-zA-Z0-9_-]", "_")
                .replaceAll("_+", "_")
                .replaceAll("^_+|_+$", "");
    }

    private static boolean isApiAutomation(String fw) {
        // Exact, case-sensitive match on three type names; null gives false.
        return "API_AUTO".equals(fw) || "SEL_API_AUTO".equals(fw) || "PL_API_AUTO".equals(fw);
    }

    private static boolean isPlaywrightBased(String fw) {
        // "Playwright" matches in any letter case, but the PL prefix is case-sensitive, so
        // "PL_API_AUTO" matches and "pl_api_auto" does not; null gives false.
        return fw != null && (fw.equalsIgnoreCase("Playwright") || fw.startsWith("PL"));
    }

    private String extractRepoNameFromUrl(String repoUrl) {
        if (repoUrl == null || repoUrl.trim().isEmpty()) return "repo";

        String url = repoUrl.trim();

        if (url.endsWith(".git")) {
            url = url.substring(0, url.length() - 4);
        }

        if (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }

        int lastSlash = url.lastIndexOf('/');
        return lastSlash >= 0 ? url.substring(lastSlash + 1) : url;
    }

    /**
     * Returns this class's own static map, which is separate from the ApiController map that
     * executeLocal and stream use.
     */
    public static Map<String, ApiController.ApiExecutionRequest> getApiPendingRequests() {
        return apiPendingRequests;
    }
}
