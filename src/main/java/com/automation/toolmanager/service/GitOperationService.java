/*
 * Runs the git command-line tool as child processes to clone, pull, commit, push and initialize
 * local repositories, and returns each outcome as a map holding a boolean "success" and a
 * "message". The public workflows chain small private helpers. Each helper starts one git process
 * in a given directory, merges its stderr into stdout, reads that output and waits for the exit
 * code. Tokens are folded into the remote URL by injectTokenIntoUrl, and withoutToken then strips
 * them out again and records the user:token pair in remoteCredentials. createGitProcessBuilder
 * turns those pairs into per-process Authorization headers. Entries in that map are only added or
 * overwritten, so a remote's credentials reach every later git process started by this instance;
 * progress text can also be streamed to an optional SSE emitter.
 */
package com.automation.toolmanager.service;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.springframework.stereotype.Service;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

/**
 * Spring creates a single shared instance of a service bean by default, so every request through
 * this service shares remoteCredentials, which is why that map is concurrent. Each public method
 * runs git synchronously on the calling thread and reports failures through the returned map.
 */
@Service
public class GitOperationService {

    private static final Logger logger = Logger.getLogger(GitOperationService.class.getName());

    private static final String OS = System.getProperty("os.name").toLowerCase();
    private static final boolean IS_WINDOWS = OS.contains("win");

    /** Credentials ("user:token") by remote URL: kept in memory only, never in a git argument or config. */
    private final Map<String, String> remoteCredentials = new ConcurrentHashMap<>();

    // ══════════════════════════════════════════════════════════════════════════
    //  PRIVATE HELPERS
    // ══════════════════════════════════════════════════════════════════════════

    /**
     * Emits a log line to SSE emitter AND application logger.
     * emitter can be null — safely skipped when not in an SSE context.
     */
    private void emit(SseEmitter emitter, String message) {
        // Logging comes first, so the message is recorded even when there is no emitter or the
        // send below throws.
        logger.info(message);
        if (emitter != null) {
            try {
                // Sent as an event named "message", which is the event type a browser EventSource
                // delivers to its default message handler.
                emitter.send(SseEmitter.event().data(message).name("message"));
            } catch (Exception e) {
                // A failed send is only logged, so the git operation in progress carries on
                // without the live stream.
                logger.warning("SSE emit failed: " + e.getMessage());
            }
        }
    }

    /**
     * Builds a ProcessBuilder for git commands with terminal and
     * Git Credential Manager (GCM) prompts disabled; the remotes' credentials
     * go to git in its environment, as an http.<url>.extraHeader each.
     */
    private ProcessBuilder createGitProcessBuilder(String... commands) {
        // The environment is built at this moment, so only credentials already in
        // remoteCredentials reach the process. Arguments written as withoutToken(url) are
        // evaluated before this method is entered, so their credential is recorded in time.
        ProcessBuilder builder = new ProcessBuilder(commands);
        Map<String, String> env = builder.environment();

        // Disable git credential prompts / GCM interaction
        env.put("GIT_TERMINAL_PROMPT", "0");
        // GIT_ASKPASS points at echo, so a credential request is answered by a program that
        // returns at once instead of by an interactive dialog.
        env.put("GIT_ASKPASS", "echo");
        env.put("GCM_INTERACTIVE", "never");

        // count numbers the entries from zero, following git's GIT_CONFIG_KEY_n /
        // GIT_CONFIG_VALUE_n scheme. With two remembered remotes the loop sets KEY_0, VALUE_0,
        // KEY_1 and VALUE_1, and then sets GIT_CONFIG_COUNT=2.
        int count = 0;
        for (Map.Entry<String, String> credential : remoteCredentials.entrySet()) {
            env.put("GIT_CONFIG_KEY_" + count, "http." + credential.getKey() + ".extraHeader");
            // The stored pair is Base64-encoded as HTTP Basic credentials. A bare token was stored
            // by withoutToken as "tok:", so the token becomes the user name and the password is
            // empty.
            env.put("GIT_CONFIG_VALUE_" + count++, "Authorization: Basic "
                    + Base64.getEncoder().encodeToString(credential.getValue().getBytes(StandardCharsets.UTF_8)));
        }
        // Set even when zero, because ProcessBuilder starts from a copy of this JVM's environment
        // and an inherited GIT_CONFIG_COUNT would otherwise apply.
        env.put("GIT_CONFIG_COUNT", String.valueOf(count));

        return builder;
    }

    // ══════════════════════════════════════════════════════════════════════════
    //  AUTOMATION RUNNER GIT METHODS (Clone, Pull, Push)
    // ══════════════════════════════════════════════════════════════════════════

    /**
     * Clones given branch. If branch does NOT exist on remote:
     * - Clones default branch instead
     * - Creates the target branch LOCALLY (no remote push at clone time)
     */
    public Map<String, Object> cloneRepository(
            String repoUrl, String parentPath, String branch, String token, String projectName) {

        // On success the map carries "branchCreated". Every path carries "success" and "message".
        Map<String, Object> result = new HashMap<>();
        try {
            // Trimmed so that stray whitespace from the caller does not become part of the ref
            // name handed to git.
            branch = branch.trim();

            // Token for the clone: remembered for git's environment, kept out of its arguments
            String authenticatedUrl = injectTokenIntoUrl(repoUrl, token);

            // Try cloning the specific branch directly (no separate ls-remote needed)
            ProcessBuilder pb = createGitProcessBuilder(
                    "git", "clone", "--branch", branch, "--single-branch", withoutToken(authenticatedUrl), projectName);

            // parentPath must already exist. git creates parentPath/projectName itself and reports
            // an error if that folder exists and is not empty.
            pb.directory(new File(parentPath));
            // Merging stderr into stdout puts git's error text, such as a missing-branch message,
            // into the output that the checks below inspect.
            pb.redirectErrorStream(true);
            Process process = pb.start();

            StringBuilder output = new StringBuilder();
            // The output is drained completely before waitFor, so the child process cannot stall
            // on a full pipe buffer while this thread waits for it.
            new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))
                    .lines().forEach(l -> output.append(l).append("\n"));

            int exitCode = process.waitFor();

            if (exitCode == 0) {
                // Branch exists and was cloned successfully
                result.put("success", true);
                result.put("branchCreated", false);
                result.put("message", "Cloned repo into " + parentPath + "/" + projectName
                        + " on branch " + branch);

            } else {
                // Check if failure was due to branch not existing on remote
                String out = output.toString();
                logger.warning("Clone with branch " + branch + " failed: " + out.trim());

                // The fallback depends on these phrases in git's English output. For example,
                // "Remote branch feature-x not found in upstream origin" matches the first two
                // checks. Any other failure, such as a rejected token, is returned as is with the
                // first exit code.
                if (out.contains("Remote branch") || out.contains("not found")
                        || out.contains("Could not find remote branch")
                        || out.contains("invalid reference")) {

                    // Clone default branch instead, then create target branch locally
                    ProcessBuilder pbDefault = createGitProcessBuilder(
                            "git", "clone", withoutToken(authenticatedUrl), projectName);
                    // The second clone, started just above, omits --branch and --single-branch, so
                    // it checks out the remote's default branch and fetches every branch.
                    pbDefault.directory(new File(parentPath));
                    pbDefault.redirectErrorStream(true);

                    Process defaultProcess = pbDefault.start();
                    StringBuilder defaultOutput = new StringBuilder();
                    new BufferedReader(new InputStreamReader(
                            defaultProcess.getInputStream(), StandardCharsets.UTF_8))
                            .lines().forEach(l -> defaultOutput.append(l).append("\n"));

                    int defaultExitCode = defaultProcess.waitFor();

                    if (defaultExitCode == 0) {
                        // Create and checkout the target branch locally
                        String clonedRepoPath = Paths.get(parentPath, projectName).toString();
                        // Runs "git checkout -b" inside the new clone, so the target branch starts
                        // at the default branch's tip. For example, with feature-x missing and
                        // main as the default, the clone ends up on a local feature-x that matches
                        // main.
                        boolean branchCreated = executeGitCreateBranchSync(clonedRepoPath, branch);

                        // This still reports success when the local branch could not be created.
                        // branchCreated is then false, and the clone stays on the default branch.
                        result.put("success", true);
                        result.put("branchCreated", branchCreated);
                        result.put("message", "Cloned repo into " + parentPath + "/" + projectName
                                + (branchCreated ? " | New branch created: " + branch : ""));
                    } else {
                        result.put("success", false);
                        result.put("message", "Clone failed (exit " + defaultExitCode + "): "
                                + defaultOutput.toString().trim());
                    }

                } else {
                    result.put("success", false);
                    result.put("message", "Clone failed (exit " + exitCode + "): " + out.trim());
                }
            }

        } catch (Exception e) {
            result.put("success", false);
            // Any exception, including a null branch or a missing parentPath, is reported through
            // its message instead of being thrown to the caller.
            result.put("message", e.getMessage());
        }
        return result;
    }

    /**
     * Clones repository directly into an existing directory.
     */
    public Map<String, Object> cloneRepositoryIntoDirectory(
            String repoUrl, String targetDirectory, String branch, String token) {

        Map<String, Object> result = new HashMap<>();
        try {
            // With a blank token the URL is left unchanged, and withoutToken then records no
            // credential for it.
            String authenticatedUrl = injectTokenIntoUrl(repoUrl, token);

            ProcessBuilder pb = createGitProcessBuilder(
                    "git", "clone", "--branch", branch, "--single-branch", withoutToken(authenticatedUrl), ".");

            // Cloning into "." means targetDirectory itself becomes the work tree. git refuses a
            // non-empty directory, and that refusal comes back here as a failure carrying git's
            // output.
            pb.directory(new File(targetDirectory));
            pb.redirectErrorStream(true);
            Process process = pb.start();

            // All output is read before waiting, so a chatty clone cannot block on a full pipe
            // while this thread waits for it to exit.
            String output = new String(process.getInputStream().readAllBytes());
            int exitCode = process.waitFor();

            // The exit code alone decides success. Unlike cloneRepository, there is no fallback to
            // the default branch when the named branch is missing.
            result.put("success", exitCode == 0);
            result.put("message", exitCode == 0
                    ? "Base framework cloned into: " + targetDirectory
                    : "Clone failed (exit " + exitCode + "): " + output.trim());
        } catch (Exception e) {
            result.put("success", false);
            result.put("message", e.getMessage());
        }
        return result;
    }

    /**
     * Pulls latest from remote branch. If branch does NOT exist on remote:
     * - Skips pull safely (no GCM prompt)
     * - Keeps the locally created branch so automation can proceed
     */
    public Map<String, Object> pullRepository(
            String repoDirectory, String branch, String token, SseEmitter emitter) {

        Map<String, Object> result = new HashMap<>();
        try {
            // A null branch throws here, and the catch below turns that into a failure result.
            branch = branch.trim();

            // Update remote URL with token
            String currentRemote = getCurrentRemoteUrlSync(repoDirectory, emitter);
            // origin is re-registered only when it exists. Without origin, the later ls-remote
            // fails, which is read as a missing remote branch, and the method takes the local-only
            // path.
            if (currentRemote != null) {
                String authenticatedUrl = injectTokenIntoUrl(currentRemote, token);
                // updateGitRemoteUrlSync removes origin and adds it again. That re-add goes
                // through withoutToken, which records the token for every git process that
                // follows.
                updateGitRemoteUrlSync(repoDirectory, authenticatedUrl);
            }

            // Ensure correct branch is checked out
            Map<String, Object> branchResult = ensureBranchCheckedOut(repoDirectory, branch);
            if (!(Boolean) branchResult.get("success")) {
                result.put("success", false);
                result.put("message", "Failed to switch/create branch: " + branchResult.get("message"));
                return result;
            }

            // Check if branch exists on remote (with timeout — no GCM popup)
            boolean remoteBranchExists = checkRemoteBranchExists(repoDirectory, branch);

            if (remoteBranchExists) {
                // Branch exists — do a proper pull
                Map<String, Object> pullResult = executeGitPullSync(repoDirectory, branch);
                if (!(Boolean) pullResult.get("success")) {
                    result.put("success", false);
                    result.put("message", "Pull failed: " + pullResult.get("message"));
                    return result;
                }
                // getOrDefault keeps the "Already up to date" check below from failing if the pull
                // result carries no "output".
                String out = (String) pullResult.getOrDefault("output", "");
                result.put("success", true);
                result.put("branchCreated", false);
                // git prints "Already up to date" when the merge brought in nothing. Any other
                // successful output means new commits were merged.
                result.put("message", out.contains("Already up to date")
                        ? "Already up to date on branch: " + branch
                        : "Pulled latest from origin/" + branch);

            } else {
                // Branch does NOT exist on remote yet — skip pull; ensureBranchCheckedOut
                // created it via executeGitCreateBranchSync unless it was already there
                boolean branchCreated = String.valueOf(branchResult.get("message")).startsWith("Created");
                // branchCreated, computed just above, depends on ensureBranchCheckedOut's wording.
                // "Created and switched to branch: x" gives true, while "Already on branch: x" or
                // "Switched to branch: x" gives false.
                result.put("success", true);
                result.put("branchCreated", branchCreated);
                result.put("message", (branchCreated ? "New branch created locally: " : "Local branch not on remote yet: ")
                        + branch + " (will be pushed with framework)");
            }

        } catch (Exception e) {
            result.put("success", false);
            result.put("message", e.getMessage());
        }
        return result;
    }
    // ── PUBLIC GIT OPS: ADD + COMMIT + PUSH ─────────────────────────────────────────

    /**
     * Stage all, commit with {@code commitMessage}, and push to {@code origin/{branch}}.
     * No pull is performed.
     *
     * @param repoDirectory local git clone path
     * @param branch        target branch (e.g. "main", "develop")
     * @param token         personal-access / PAT token for the remote
     * @param commitMessage commit message to use
     * @param emitter       SSE emitter for live progress (may be null)
     * @return result map: success (boolean), message (String), commitMessage (String)
     */
    public Map<String, Object> addCommitPush(String repoDirectory, String branch,
                                              String token, String commitMessage,
                                              SseEmitter emitter) {
        Map<String, Object> result = new HashMap<>();
        try {
            // Only a null branch falls back to "main". Any other value is trimmed and used as
            // given.
            branch = (branch != null) ? branch.trim() : "main";

            // Refresh remote URL with token
            String currentRemote = getCurrentRemoteUrlSync(repoDirectory, emitter);
            if (currentRemote != null) {
                // Re-adding origin with the token records the credential before the push needs it.
                // The URL that git stores stays free of the token.
                updateGitRemoteUrlSync(repoDirectory, injectTokenIntoUrl(currentRemote, token));
            }

            // STEP A: git add -A
            if (!executeGitAddSync(repoDirectory)) {
                // The output of git add is only logged. Its exit code alone decides whether the
                // method stops here.
                result.put("success", false); result.put("message", "git add failed"); return result;
            }

            // STEP B: git commit -m
            Map<String, Object> commitResult = executeGitCommitSync(repoDirectory, commitMessage);
            // A commit with nothing to stage still counts as success (see executeGitCommitSync),
            // so an unchanged work tree still goes on to push.
            if (!(Boolean) commitResult.get("success")) {
                result.put("success", false);
                result.put("message", "git commit failed: " + commitResult.get("message"));
                return result;
            }

            // STEP C: git push -u origin branch
            Map<String, Object> pushResult = executeGitPushWithUpstreamSync(repoDirectory, branch);
            // No pull happens first. If the remote branch has commits this clone lacks, git
            // rejects the push, and the message explains the non-fast-forward case.
            if (!(Boolean) pushResult.get("success")) {
                result.put("success", false);
                result.put("message", "git push failed: " + pushResult.get("message"));
                return result;
            }

            result.put("success", true);
            result.put("message", "Committed and pushed to origin/" + branch);
            // The caller's commitMessage is echoed back as given. git received the trimmed form.
            result.put("commitMessage", commitMessage);

        } catch (Exception e) {
            result.put("success", false);
            result.put("message", "addCommitPush error: " + e.getMessage());
        }
        return result;
    }

    // ── PUBLIC GIT OPS: PULL → ADD → COMMIT → PUSH ──────────────────────────────────

    /**
     * Pull latest from origin/{branch} BUT only after locally committing your changes.
     * This prevents "unstaged changes" errors during pull.
     *
     * Order:
     *   1. git add -A
     *   2. git commit -m commitMessage
     *   3. git pull origin branch  (only if the remote branch exists)
     *   4. git push -u origin branch
     *
     * If conflicts are detected during the pull, returns failure with conflict details.
     *
     * @param repoDirectory local git clone path
     * @param branch        target branch name
     * @param token         PAT token
     * @param commitMessage commit message to use before pulling
     * @param emitter       SSE emitter for live progress (may be null)
     * @return result map: success (boolean), message (String), commitMessage (String)
     */
    public Map<String, Object> pullThenCommitPush(String repoDirectory, String branch,
                                                   String token, String commitMessage,
                                                   SseEmitter emitter) {
        Map<String, Object> result = new HashMap<>();
        try {
            // Only a null branch becomes "main". This matches addCommitPush.
            branch = (branch != null) ? branch.trim() : "main";

            // Refresh remote URL with token
            String currentRemote = getCurrentRemoteUrlSync(repoDirectory, emitter);
            if (currentRemote != null) {
                updateGitRemoteUrlSync(repoDirectory, injectTokenIntoUrl(currentRemote, token));
            }

            // STEP A: git add -A  (stage first so no unstaged-change error)
            if (!executeGitAddSync(repoDirectory)) {
                // A failure at this point leaves the work tree untouched, because nothing has been
                // committed yet.
                result.put("success", false); result.put("message", "git add failed"); return result;
            }

            // STEP B: git commit  (commit first so tree is clean before pull)
            Map<String, Object> commitResult = executeGitCommitSync(repoDirectory, commitMessage);
            // Committing before the pull lets the merge that "--no-rebase" makes combine this new
            // commit with the remote's commits, instead of git refusing over local changes.
            if (!(Boolean) commitResult.get("success")) {
                result.put("success", false);
                result.put("message", "git commit failed: " + commitResult.get("message"));
                return result;
            }

            // STEP C: git pull origin branch  (safe now – working tree is clean)
            boolean remoteBranchExists = checkRemoteBranchExists(repoDirectory, branch);
            // When the remote branch is missing, or ls-remote times out, the pull is skipped and
            // "push -u" creates the branch and sets it as the upstream.
            if (remoteBranchExists) {
                Map<String, Object> pullResult = executeGitPullSync(repoDirectory, branch);
                if (!(Boolean) pullResult.get("success")) {
                    String pullMsg = (String) pullResult.getOrDefault("message", "");
                    // A conflicting merge exits non-zero, so git's CONFLICT lines arrive inside
                    // the failure message, as "Git pull failed: ..." or "CONFLICT: ...".
                    // Upper-casing also matches any lower-case wording.
                    if (pullMsg.toUpperCase().contains("CONFLICT")) {
                        // Returns at once, without pushing. git leaves the merge in progress with
                        // conflict markers in the files, for the user to resolve as the returned
                        // instructions describe.
                        return conflictFail(getConflictDetailsSync(repoDirectory),
                                (currentRemote != null) ? currentRemote : "");
                    }
                    result.put("success", false);
                    result.put("message", "git pull failed before push: " + pullMsg);
                    return result;
                }
                String pullOutput = (String) pullResult.getOrDefault("output", "");
                // This second check covers a pull that reported success while its output still
                // mentions a conflict.
                if (pullOutput.toUpperCase().contains("CONFLICT")) {
                    return conflictFail(getConflictDetailsSync(repoDirectory),
                            (currentRemote != null) ? currentRemote : "");
                }
            }

            // STEP D: git push -u origin branch
            Map<String, Object> pushResult = executeGitPushWithUpstreamSync(repoDirectory, branch);
            // When the pull ran, this push carries the local commit plus the merge commit, so it
            // should fast-forward the remote branch.
            if (!(Boolean) pushResult.get("success")) {
                result.put("success", false);
                result.put("message", "git push failed: " + pushResult.get("message"));
                return result;
            }

            result.put("success", true);
            // The message reports success even when the remote branch did not exist and no pull
            // took place.
            result.put("message", "Pulled, committed and pushed to origin/" + branch);
            result.put("commitMessage", commitMessage);

        } catch (Exception e) {
            result.put("success", false);
            result.put("message", "pullThenCommitPush error: " + e.getMessage());
        }
        return result;
    }
    // ── PUBLIC GIT OPS ──────────────────────────────────────────────────────────────

    public String getRemoteUrl(String repoDirectory, SseEmitter emitter) {
        // Returns null when origin is not set or git fails, because getCurrentRemoteUrlSync turns
        // both cases into null.
        return getCurrentRemoteUrlSync(repoDirectory, emitter);
    }

    public String normalizeUrl(String url) {
        return normalizeGitUrl(removeTokenFromUrl(url));
    }

    public Map<String, Object> updateRemoteUrl(String repoDirectory, String newRepoUrl, String token) {
        try {
            // With a blank token the new URL is used as given, and no credential is recorded for
            // it.
            String authenticatedUrl = injectTokenIntoUrl(newRepoUrl, token);
            Map<String, Object> result = updateGitRemoteUrlSync(repoDirectory, authenticatedUrl);
            if ((Boolean) result.get("success"))
                logger.info("✅ Remote origin updated: " + removeTokenFromUrl(newRepoUrl));
            return result;
        } catch (Exception e) {
            return fail("Failed to update remote URL: " + e.getMessage());
        }
    }

    public Map<String, Object> ensureBranch(String repoDirectory, String branchName) {
        // The result message starts with "Created" only when a new local branch was made.
        return ensureBranchCheckedOut(repoDirectory, branchName);
    }

    // ══════════════════════════════════════════════════════════════════════════
    //  FRAMEWORK PUSH WORKFLOW — STAGE 3
    // ══════════════════════════════════════════════════════════════════════════

    public Map<String, Object> executeFrameworkPushWorkflow(String workingDirectory,
                                                            String repoUrl,
                                                            String branchName,
                                                            String repoToken,
                                                            String projectName) {
        // Without an emitter, progress messages go only to the application log.
        return executeFrameworkPushWorkflow(workingDirectory, repoUrl, branchName, repoToken, projectName, null);
    }

    public Map<String, Object> executeFrameworkPushWorkflow(String workingDirectory,
                                                            String repoUrl,
                                                            String branchName,
                                                            String repoToken,
                                                            String projectName,
                                                            SseEmitter emitter) {
        Map<String, Object> result = new HashMap<>();

        try {
            // Each input is trimmed with null preserved, so the null and empty checks below see
            // the trimmed values.
            workingDirectory = trim(workingDirectory);
            repoUrl          = trim(repoUrl);
            // Only a null branch becomes "main". An empty string stays empty.
            branchName       = trim(branchName) != null ? trim(branchName) : "main";
            repoToken        = trim(repoToken);
            projectName      = trim(projectName);

            emit(emitter, "🔀 ========== STAGE 3: Git Push ==========");
            emit(emitter, "📁 Directory : " + workingDirectory);
            // The token is stripped before display, so it does not reach the log or the SSE stream
            // through this line.
            emit(emitter, "🌐 Repo URL  : " + removeTokenFromUrl(repoUrl));
            emit(emitter, "🌿 Branch    : " + branchName);
            emit(emitter, "📦 Project   : " + projectName);

            // Checked in this order after the header lines are emitted. The first missing value is
            // the only one reported.
            if (workingDirectory == null || workingDirectory.isEmpty())
                return fail("Working directory is required");
            if (repoUrl == null || repoUrl.isEmpty())
                return fail("Repository URL is required");
            if (projectName == null || projectName.isEmpty())
                return fail("Project name is required");

            File workDir = new File(workingDirectory);
            if (!workDir.exists()) {
                emit(emitter, "📂 Creating working directory...");
                // mkdirs creates any missing parent folders as well. A false result here means the
                // folder still does not exist.
                if (!workDir.mkdirs())
                    return fail("Failed to create working directory: " + workingDirectory);
                emit(emitter, "✅ Working directory created");
            }

            String authenticatedUrl = injectTokenIntoUrl(repoUrl, repoToken);

            // ── STEP 1: Validate / init .git ──────────────────────────────────
            emit(emitter, "🔧 STEP 1: Validating .git configuration...");
            // This can delete and recreate .git when origin is missing or points at another
            // repository. Working files stay, but local history is lost.
            Map<String, Object> gitInitResult = validateOrReinitGit(
                    workingDirectory, authenticatedUrl, repoUrl, branchName, emitter);
            // The helper's own failure map is returned unchanged, so the caller sees its message
            // rather than a new one.
            if (!(Boolean) gitInitResult.get("success")) return gitInitResult;
            emit(emitter, "✅ STEP 1: " + gitInitResult.get("message"));

            // ── STEP 2: Ensure branch ──────────────────────────────────────────
            emit(emitter, "🌿 STEP 2: Ensuring branch [" + branchName + "]...");
            // The branch is switched or created before the project folder is written, so the new
            // files are committed on that branch.
            Map<String, Object> branchResult = ensureBranchCheckedOut(workingDirectory, branchName);
            if (!(Boolean) branchResult.get("success")) return branchResult;
            emit(emitter, "✅ STEP 2: " + branchResult.get("message"));

            // ── STEP 3: Project folder ─────────────────────────────────────────
            emit(emitter, "📁 STEP 3: Creating project folder [" + projectName + "]...");
            // The project name becomes a folder name through sanitize. For example, "My App!"
            // becomes "My_App".
            String sanitizedProject = sanitize(projectName);
            Path projectFolderPath  = Paths.get(workingDirectory, sanitizedProject);
            File projectFolder      = projectFolderPath.toFile();
            // Whether the folder existed beforehand is captured here and returned as
            // "folderAlreadyExisted".
            boolean folderAlreadyExists = projectFolder.exists();
            if (!folderAlreadyExists) {
                if (!projectFolder.mkdirs())
                    return fail("Failed to create project folder: " + projectFolderPath);
                emit(emitter, "✅ STEP 3: Project folder created → " + projectFolderPath);
            } else {
                emit(emitter, "✅ STEP 3: Project folder already exists → " + projectFolderPath);
            }
            // git tracks files, not directories, so this empty marker is what makes a new, empty
            // project folder part of the commit.
            File gitKeep = new File(projectFolder, ".gitkeep");
            if (!gitKeep.exists()) {
                try { gitKeep.createNewFile(); }
                catch (IOException e) { /* best-effort */ }
            }

            // ── STEP 4: git add -A + commit ────────────────────────────────────
            emit(emitter, "📝 STEP 4: Running git add -A...");
            // "add -A" stages the whole work tree, not only the project folder.
            if (!executeGitAddSync(workingDirectory))
                return fail("git add failed");
            emit(emitter, "✅ STEP 4: git add -A complete");

            // For example, branch "feature/login" and project "My App" give "Automated commit
            // [feature_login/My_App] Framework push @ " followed by the current epoch
            // milliseconds.
            String commitMsg = "Automated commit [" + sanitize(branchName) + "/"
                    + sanitizedProject + "] Framework push @ " + System.currentTimeMillis();
            emit(emitter, "💬 STEP 4: Committing — " + commitMsg);

            Map<String, Object> commitResult = executeGitCommitSync(workingDirectory, commitMsg);
            // "Nothing to commit" counts as success, so the pull and push still run when the
            // framework has not changed.
            if (!(Boolean) commitResult.get("success")) return commitResult;
            emit(emitter, "✅ STEP 4: " + commitResult.get("message"));

            // ── STEP 5: Pull if remote branch exists ───────────────────────────
            boolean remoteBranchExists = checkRemoteBranchExists(workingDirectory, branchName);

            // The remote check happens after the commit, so a pull merges into a clean tree that
            // already holds the local changes.
            if (remoteBranchExists) {
                emit(emitter, "⬇️  STEP 5: Remote branch exists — pulling origin/" + branchName + "...");
                Map<String, Object> pullResult = executeGitPullSync(workingDirectory, branchName);

                if (!(Boolean) pullResult.get("success")) {
                    // A failing pull carries git's text in "message". Conflicts are recognized
                    // there before any other failure is passed through.
                    String pullMsg = (String) pullResult.getOrDefault("message", "");
                    if (pullMsg.toUpperCase().contains("CONFLICT")) {
                        String conflictFiles = getConflictDetailsSync(workingDirectory);
                        emit(emitter, "❌ STEP 5: MERGE CONFLICT detected!\n" + conflictFiles);
                        // Returns with the merge still in progress. conflictFail lists the
                        // unmerged paths and strips the token from the repository URL.
                        return conflictFail(conflictFiles, repoUrl);
                    }
                    emit(emitter, "❌ STEP 5: Pull failed — " + pullMsg);
                    // Non-conflict pull failures are returned as the pull helper's own map.
                    return pullResult;
                }
                String pullOutput = (String) pullResult.getOrDefault("output", "");
                if (pullOutput.toUpperCase().contains("CONFLICT")) {
                    String conflictFiles = getConflictDetailsSync(workingDirectory);
                    emit(emitter, "❌ STEP 5: MERGE CONFLICT after pull!\n" + conflictFiles);
                    return conflictFail(conflictFiles, repoUrl);
                }
                // The pull merged without conflicts, so the push below should fast-forward.
                emit(emitter, "✅ STEP 5: Pull successful — no conflicts");
            } else {
                emit(emitter, "ℹ️  STEP 5: Remote branch does not exist yet — will create on push");
            }

            // ── STEP 6: Push ───────────────────────────────────────────────────
            emit(emitter, "⬆️  STEP 6: Pushing to origin/" + branchName + "...");
            // "push -u" also creates the remote branch when the remote check above found none.
            Map<String, Object> pushResult = executeGitPushWithUpstreamSync(workingDirectory, branchName);
            if (!(Boolean) pushResult.get("success")) {
                emit(emitter, "❌ STEP 6: Push failed — " + pushResult.get("message"));
                // The push helper's categorized failure (authentication, rejection or permission)
                // is passed through unchanged.
                return pushResult;
            }

            emit(emitter, "✅ STEP 6: Push successful → " + removeTokenFromUrl(repoUrl) + " [" + branchName + "]");
            emit(emitter, "🎉 STAGE 3 PASSED: Framework pushed successfully!");

            // These extra keys are only present on success. Early failures return maps that carry
            // just the helpers' own keys.
            result.put("success", true);
            result.put("projectFolder", projectFolderPath.toString());
            result.put("sanitizedProject", sanitizedProject);
            result.put("branch", branchName);
            result.put("folderAlreadyExisted", folderAlreadyExists);
            result.put("message", "Framework pushed successfully to "
                    + removeTokenFromUrl(repoUrl) + " [" + branchName + "/" + sanitizedProject + "]");

        } catch (Exception e) {
            // The full stack trace is logged here, while the SSE client and the result receive
            // only the exception message.
            logger.log(Level.SEVERE, "Framework push workflow error", e);
            emit(emitter, "❌ STAGE 3 ERROR: " + e.getMessage());
            result.put("success", false);
            result.put("message", "Unexpected error: " + e.getMessage());
        }
        return result;
    }

    // ══════════════════════════════════════════════════════════════════════════
    //  CONFIGURATION METHODS
    // ══════════════════════════════════════════════════════════════════════════

    public Map<String, Object> ensureGitRepositoryConfiguration(String workingDirectory,
                                                                String repoUrl,
                                                                String branchName,
                                                                String repoToken,
                                                                SseEmitter emitter) {
        try {
            // branchName may stay null here. It is only used when a repository is initialized or a
            // remote is added.
            workingDirectory = trim(workingDirectory);
            repoUrl          = trim(repoUrl);
            branchName       = trim(branchName);
            repoToken        = trim(repoToken);

            if (workingDirectory == null || workingDirectory.isEmpty())
                return fail("Working directory is required");
            if (repoUrl == null || repoUrl.isEmpty())
                return fail("Repository URL is required");

            // The token goes into the URL once, and every origin set below records it through
            // withoutToken.
            String authenticatedUrl = injectTokenIntoUrl(repoUrl, repoToken);
            File workDir = new File(workingDirectory);
            File gitDir  = new File(workingDirectory, ".git");

            // A new directory cannot hold a repository, so it is initialized straight away and the
            // remote checks are skipped.
            if (!workDir.exists()) {
                if (!workDir.mkdirs())
                    return fail("Failed to create working directory: " + workingDirectory);
                Map<String, Object> initResult = initializeNewGitRepoSync(
                        workingDirectory, authenticatedUrl, branchName);
                if (!(Boolean) initResult.get("success"))
                    return fail("Failed to initialize Git: " + initResult.get("message"));
                return okWithAction("Created directory and initialized Git",
                        "DIRECTORY_CREATED_AND_INITIALIZED");
            }

            // A missing .git, or a .git that is a file rather than a folder, leads to a fresh init
            // in place.
            if (!gitDir.exists() || !gitDir.isDirectory()) {
                Map<String, Object> initResult = initializeNewGitRepoSync(
                        workingDirectory, authenticatedUrl, branchName);
                if (!(Boolean) initResult.get("success"))
                    return fail("Failed to initialize Git: " + initResult.get("message"));
                return okWithAction("Initialized Git in existing directory", "INITIALIZED");
            }

            // null means origin is missing or git failed, and both cases lead to adding origin.
            String currentRemote = getCurrentRemoteUrlSync(workingDirectory, emitter);

            if (currentRemote == null || currentRemote.trim().isEmpty()) {
                // This adds origin, turns off credential helpers and renames the current branch.
                // The existing history is kept.
                Map<String, Object> remoteResult = setGitRemoteOriginSync(
                        workingDirectory, authenticatedUrl);
                if (!(Boolean) remoteResult.get("success"))
                    return fail("Failed to add remote: " + remoteResult.get("message"));
                configureGitCredentials(workingDirectory);
                executeGitBranchRenameSync(workingDirectory, branchName);
                return okWithAction("Added remote origin", "REMOTE_ADDED");
            }

            // Comparing normalized forms means a token, letter case, a ".git" suffix, a trailing
            // slash or the SSH form for the two hosts in normalizeGitUrl do not count as a
            // different remote.
            String normalizedCurrent  = normalizeGitUrl(removeTokenFromUrl(currentRemote));
            String normalizedExpected = normalizeGitUrl(repoUrl);

            if (!normalizedCurrent.equals(normalizedExpected)) {
                // Unlike validateOrReinitGit, a different remote only replaces origin here. The
                // .git folder and its history are kept.
                Map<String, Object> updateResult = updateGitRemoteUrlSync(
                        workingDirectory, authenticatedUrl);
                if (!(Boolean) updateResult.get("success"))
                    return fail("Failed to update remote: " + updateResult.get("message"));
                return okWithAction("Updated remote URL: " + repoUrl, "REMOTE_UPDATED");
            }

            // With a token present, origin is re-added so the new token is recorded. Without one,
            // origin stays as it is.
            if (repoToken != null && !repoToken.isEmpty())
                updateGitRemoteUrlSync(workingDirectory, authenticatedUrl);
            configureGitCredentials(workingDirectory);
            // okWithAction sets "needsInitialPush" to true on each of these success paths,
            // including this one where nothing was changed.
            return okWithAction("Git repository properly configured", "VALIDATED");

        } catch (Exception e) {
            return fail("Error: " + e.getMessage());
        }
    }

    public Map<String, Object> executeGitWorkflowSync(String workingDirectory,
                                                      String commitMessage,
                                                      String sessionId,
                                                      String repoUrl,
                                                      String branchName,
                                                      String repoToken,
                                                      SseEmitter emitter) {
        try {
            // Only null-safe trimming happens here. A null workingDirectory or repoUrl fails later
            // inside the try and is reported through the catch.
            workingDirectory = trim(workingDirectory);
            repoUrl          = trim(repoUrl);
            branchName       = trim(branchName);
            commitMessage    = trim(commitMessage);
            repoToken        = trim(repoToken);

            String authenticatedUrl = injectTokenIntoUrl(repoUrl, repoToken);

            // This may create, or delete and recreate, .git in workingDirectory, as described for
            // checkAndHandleGitRepoSync.
            Map<String, Object> repoCheck = checkAndHandleGitRepoSync(
                    workingDirectory, authenticatedUrl, repoUrl, branchName, emitter);
            if (!(Boolean) repoCheck.get("success")) return repoCheck;

            // Every successful result of checkAndHandleGitRepoSync carries needsReinit, so this
            // unboxing cast does not meet a missing key. It is true after a fresh or repeated init
            // and false when the existing repository is reused.
            boolean needsReinit = (Boolean) repoCheck.get("needsReinit");

            // A failure to switch branches is only logged, so the commit then lands on whatever
            // branch is current.
            Map<String, Object> branchResult = ensureBranchExists(
                    workingDirectory, branchName, needsReinit);
            if (!(Boolean) branchResult.get("success"))
                logger.warning("Branch check failed: " + branchResult.get("message"));

            if (!executeGitAddSync(workingDirectory))
                return fail("Failed to add files to Git");

            Map<String, Object> commitResult = executeGitCommitSync(workingDirectory, commitMessage);
            // "Nothing to commit" counts as success here too, so the pull and push still run.
            if (!(Boolean) commitResult.get("success")) return commitResult;

            // A reinitialized repository pulls too, so that the remote branch's history is kept
            boolean remoteBranchExists = checkRemoteBranchExists(workingDirectory, branchName);
            // A failed pull, conflicts included, is returned as the pull's own map. Only a
            // conflict visible in the output of a successful pull is turned into conflictFail's
            // message.
            if (remoteBranchExists) {
                Map<String, Object> pullResult = executeGitPullSync(workingDirectory, branchName);
                if (!(Boolean) pullResult.get("success")) return pullResult;
                String pullOutput = (String) pullResult.get("output");
                if (pullOutput != null && pullOutput.toUpperCase().contains("CONFLICT"))
                    return conflictFail(getConflictDetailsSync(workingDirectory), repoUrl);
            }

            // A reinitialized repository has new history, so it uses "--force-with-lease". A
            // reused repository uses a plain "push -u".
            Map<String, Object> pushResult = needsReinit
                    ? executeGitForcePushSync(workingDirectory, branchName)
                    : executeGitPushWithUpstreamSync(workingDirectory, branchName);
            if (!(Boolean) pushResult.get("success")) return pushResult;

            Map<String, Object> ok = new HashMap<>();
            ok.put("success", true);
            // The message names the cleaned URL, so the token does not appear in it.
            ok.put("message", needsReinit
                    ? "Repository reinitialized and pushed to " + removeTokenFromUrl(repoUrl)
                    : "All Git operations completed successfully");
            return ok;

        } catch (Exception e) {
            logger.log(Level.SEVERE, "Git workflow error", e);
            return fail("Unexpected error: " + e.getMessage());
        }
    }

    // ══════════════════════════════════════════════════════════════════════════
    //  PRIVATE HELPERS
    // ══════════════════════════════════════════════════════════════════════════

    private Map<String, Object> validateOrReinitGit(String workingDirectory,
                                                    String authenticatedUrl,
                                                    String repoUrl,
                                                    String branchName,
                                                    SseEmitter emitter) {
        try {
            // A missing .git, or a .git that is a file, leads to a fresh init without any
            // deletion.
            File gitDir = new File(workingDirectory, ".git");
            if (!gitDir.exists() || !gitDir.isDirectory()) {
                logger.info("No .git found — initializing new repository");
                return initializeNewGitRepoSync(workingDirectory, authenticatedUrl, branchName);
            }
            String currentRemote = getCurrentRemoteUrlSync(workingDirectory, emitter);
            // With no origin, the existing .git is deleted and recreated. Working files stay but
            // local history is discarded.
            if (currentRemote == null || currentRemote.trim().isEmpty()) {
                logger.info("No remote origin — reinitializing");
                return reinitializeGitRepoSync(workingDirectory, authenticatedUrl, branchName);
            }
            String normalizedCurrent  = normalizeGitUrl(removeTokenFromUrl(currentRemote));
            String normalizedExpected = normalizeGitUrl(repoUrl);
            // A remote that differs after normalization also discards the current .git, unlike
            // ensureGitRepositoryConfiguration, which only replaces origin.
            if (!normalizedCurrent.equals(normalizedExpected)) {
                logger.info("URL mismatch — removing .git and reinitializing...");
                return reinitializeGitRepoSync(workingDirectory, authenticatedUrl, branchName);
            }
            logger.info("URLs match — refreshing remote token");
            // Re-adding origin records the current token, and the next line clears any local
            // credential helper.
            updateGitRemoteUrlSync(workingDirectory, authenticatedUrl);
            configureGitCredentials(workingDirectory);
            // This success map has no "needsReinit" key. Its one caller here checks only
            // "success".
            Map<String, Object> r = new HashMap<>();
            r.put("success", true);
            r.put("message", "Git repository already configured correctly");
            return r;
        } catch (Exception e) {
            return fail("Error validating .git: " + e.getMessage());
        }
    }

    private Map<String, Object> ensureBranchCheckedOut(String workingDirectory, String branchName) {
        try {
            // current is null when git fails. branchName.equals(null) is false, so the code then
            // tries checkout or creation.
            String current = getCurrentBranchSync(workingDirectory);
            if (branchName.equals(current)) {
                Map<String, Object> r = new HashMap<>();
                r.put("success", true);
                r.put("message", "Already on branch: " + branchName);
                return r;
            }
            // An existing local branch is checked out. Otherwise "checkout -b" creates one from
            // the current HEAD.
            boolean localExists = checkLocalBranchExists(workingDirectory, branchName);
            boolean switched    = localExists
                    ? executeGitCheckoutSync(workingDirectory, branchName)
                    : executeGitCreateBranchSync(workingDirectory, branchName);
            if (!switched) return fail("Failed to switch/create branch: " + branchName);
            Map<String, Object> r = new HashMap<>();
            r.put("success", true);
            // pullRepository reads the "Created" prefix of this message to report branchCreated,
            // so the wording matters.
            r.put("message", (localExists ? "Switched to " : "Created and switched to ")
                    + "branch: " + branchName);
            return r;
        } catch (Exception e) {
            return fail("Error ensuring branch: " + e.getMessage());
        }
    }

    private Map<String, Object> checkAndHandleGitRepoSync(String workingDirectory,
                                                          String authenticatedUrl,
                                                          String repoUrl,
                                                          String branchName,
                                                          SseEmitter emitter) {
        try {
            File gitFolder = new File(workingDirectory, ".git");
            // With no usable .git, initializeNewGitRepoSync runs, and its result carries
            // needsReinit=true.
            if (!gitFolder.exists() || !gitFolder.isDirectory())
                return initializeNewGitRepoSync(workingDirectory, authenticatedUrl, branchName);

            String currentRemote = getCurrentRemoteUrlSync(workingDirectory, emitter);
            // A null remote means no origin or a git failure. The .git folder is then deleted and
            // rebuilt.
            if (currentRemote == null)
                return reinitializeGitRepoSync(workingDirectory, authenticatedUrl, branchName);

            String normalizedCurrent = normalizeGitUrl(removeTokenFromUrl(currentRemote));
            String normalizedTarget  = normalizeGitUrl(repoUrl);

            if (normalizedCurrent.equals(normalizedTarget)) {
                // The URLs match, so origin is only re-added to record the current token, and the
                // existing history is reused.
                updateGitRemoteUrlSync(workingDirectory, authenticatedUrl);
                Map<String, Object> r = new HashMap<>();
                r.put("success", true); r.put("needsReinit", false);
                r.put("message", "Using existing repository");
                return r;
            }
            // A different remote deletes .git and starts a new repository. The work tree stays on
            // disk.
            return reinitializeGitRepoSync(workingDirectory, authenticatedUrl, branchName);
        } catch (Exception e) {
            return fail("Error checking repository: " + e.getMessage());
        }
    }

    private Map<String, Object> ensureBranchExists(String workingDirectory,
                                                   String branchName,
                                                   boolean isNewRepo) {
        try {
            // A null branchName throws here, and the catch turns that into a failure, which
            // executeGitWorkflowSync only logs.
            branchName = branchName.trim();
            String current = getCurrentBranchSync(workingDirectory);
            if (branchName.equals(current)) {
                Map<String, Object> r = new HashMap<>();
                r.put("success", true); r.put("message", "Already on branch: " + branchName);
                return r;
            }
            boolean exists = checkLocalBranchExists(workingDirectory, branchName);
            // Same switch-or-create logic as ensureBranchCheckedOut, but a new branch is reported
            // as "Created branch: x".
            boolean ok = exists
                    ? executeGitCheckoutSync(workingDirectory, branchName)
                    : executeGitCreateBranchSync(workingDirectory, branchName);
            if (!ok) return fail("Failed to switch/create branch: " + branchName);
            Map<String, Object> r = new HashMap<>();
            r.put("success", true);
            r.put("message", (exists ? "Switched to " : "Created ") + "branch: " + branchName);
            return r;
        } catch (Exception e) {
            return fail("Error: " + e.getMessage());
        }
    }

    private Map<String, Object> initializeNewGitRepoSync(String workingDirectory,
                                                         String authenticatedUrl,
                                                         String branchName) {
        // Each git call depends on the previous one, so this method stops at the first failure it
        // checks.
        if (!executeGitInitSync(workingDirectory))
            return fail("Failed to initialize Git repository");
        // Clearing the local credential helper first means later network operations rely on the
        // headers from remoteCredentials.
        configureGitCredentials(workingDirectory);
        // Adding origin through withoutToken records the credential, and git stores only the
        // cleaned URL.
        Map<String, Object> remoteResult = setGitRemoteOriginSync(workingDirectory, authenticatedUrl);
        if (!(Boolean) remoteResult.get("success")) return remoteResult;
        // "branch -M" renames the current branch, which in a fresh repository has no commits yet,
        // so the first commit lands on branchName. Its result is not checked.
        executeGitBranchRenameSync(workingDirectory, branchName);
        Map<String, Object> r = new HashMap<>();
        // needsReinit=true tells executeGitWorkflowSync to push with "--force-with-lease".
        r.put("success", true); r.put("needsReinit", true);
        r.put("message", "New repository initialized");
        return r;
    }

    private Map<String, Object> reinitializeGitRepoSync(String workingDirectory,
                                                        String authenticatedUrl,
                                                        String branchName) {
        logger.info("Reinitializing Git repository (URL mismatch)");
        // Stops when .git cannot be fully removed, instead of running init over what is left.
        if (!deleteGitFolderSync(workingDirectory))
            return fail("Failed to delete existing .git folder");
        logger.info(".git folder deleted");
        return initializeNewGitRepoSync(workingDirectory, authenticatedUrl, branchName);
    }

    private boolean deleteGitFolderSync(String workingDirectory) {
        try {
            File gitFolder = new File(workingDirectory, ".git");
            // A .git that is already absent counts as deleted.
            return !gitFolder.exists() || deleteDirectoryRecursively(gitFolder);
        } catch (Exception e) { return false; }
    }

    private boolean deleteDirectoryRecursively(File directory) {
        // listFiles returns null for a non-directory or an I/O error. In that case only the final
        // delete decides the result.
        File[] files = directory.listFiles();
        if (files != null)
            for (File f : files) {
                // Children are removed depth-first, so each directory is empty before its own
                // delete. A child that cannot be deleted shows up only as the top directory's
                // delete returning false.
                if (f.isDirectory()) deleteDirectoryRecursively(f);
                else f.delete();
            }
        return directory.delete();
    }

    private boolean executeGitInitSync(String workingDirectory) {
        try {
            ProcessBuilder builder = createGitProcessBuilder("git", "init");
            builder.directory(new File(workingDirectory));
            builder.redirectErrorStream(true);
            // Only the exit code matters. The output is not read.
            return builder.start().waitFor() == 0;
        } catch (Exception e) { return false; }
    }

    private String getCurrentRemoteUrlSync(String workingDirectory, SseEmitter emitter) {
        try {
            emit(emitter, "⬇️  STEP 5: Remote branch exists — pulling origin...");
            // "remote get-url" exits non-zero when origin does not exist, and that is how callers
            // learn origin is missing.
            ProcessBuilder builder = createGitProcessBuilder("git", "remote", "get-url", "origin");
            builder.directory(new File(workingDirectory));
            builder.redirectErrorStream(true);
            Process process = builder.start();
            StringBuilder output = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(process.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null) output.append(line);
            }
            // Both a non-zero exit and empty output give null. Callers treat null as having no
            // origin.
            return (process.waitFor() == 0 && output.length() > 0) ? output.toString().trim() : null;
        } catch (Exception e) { return null; }
    }

    private Map<String, Object> updateGitRemoteUrlSync(String workingDirectory, String newRepoUrl) {
        try {
            newRepoUrl = newRepoUrl.trim();
            // origin is removed first, and the exit status is ignored because origin may not
            // exist. The add below then sets the new URL.
            ProcessBuilder removeBuilder = createGitProcessBuilder("git", "remote", "remove", "origin");
            removeBuilder.directory(new File(workingDirectory));
            removeBuilder.redirectErrorStream(true);
            removeBuilder.start().waitFor();
            Map<String, Object> result = setGitRemoteOriginSync(workingDirectory, newRepoUrl);
            // Credential helpers are cleared only once the new origin is in place.
            if ((Boolean) result.get("success")) configureGitCredentials(workingDirectory);
            return result;
        } catch (Exception e) { return fail("Error updating remote URL: " + e.getMessage()); }
    }

    private Map<String, Object> setGitRemoteOriginSync(String workingDirectory, String authenticatedUrl) {
        try {
            // A null URL throws here, and the catch reports it as a failure.
            authenticatedUrl = authenticatedUrl.trim();
            ProcessBuilder builder = createGitProcessBuilder(
                    "git", "remote", "add", "origin", withoutToken(authenticatedUrl));
            // "remote add" fails when origin already exists. updateGitRemoteUrlSync therefore
            // removes it first.
            builder.directory(new File(workingDirectory));
            builder.redirectErrorStream(true);
            Process process = builder.start();
            StringBuilder output = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(process.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null) output.append(line).append("\n");
            }
            // The success map comes from Map.of and is immutable. Callers here only read it.
            return process.waitFor() == 0
                    ? Map.of("success", true, "message", "Remote origin configured")
                    : fail("Failed to set remote origin: " + output);
        } catch (Exception e) { return fail("Error setting remote origin: " + e.getMessage()); }
    }

    private String getCurrentBranchSync(String workingDirectory) {
        try {
            ProcessBuilder builder = createGitProcessBuilder("git", "branch", "--show-current");
            builder.directory(new File(workingDirectory));
            builder.redirectErrorStream(true);
            Process process = builder.start();
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
            // Only the first line is used. The result is null when git prints nothing or an
            // exception occurs.
            String branch = reader.readLine();
            reader.close();
            process.waitFor();
            return branch != null ? branch.trim() : null;
        } catch (Exception e) { return null; }
    }

    private boolean checkLocalBranchExists(String workingDirectory, String branchName) {
        try {
            // With a name argument, "branch --list" prints only matching branches, for example "*
            // main" for the current branch, so the contains check below sees just those lines.
            ProcessBuilder builder = createGitProcessBuilder("git", "branch", "--list", branchName);
            builder.directory(new File(workingDirectory));
            builder.redirectErrorStream(true);
            Process process = builder.start();
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
            StringBuilder output = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) output.append(line);
            reader.close();
            process.waitFor();
            // The result is true when the trimmed listing contains the name, and false when git
            // prints nothing for it.
            return output.toString().trim().contains(branchName);
        } catch (Exception e) { return false; }
    }

    /**
     * Checks if origin/branchName exists on the remote using git ls-remote.
     * Uses connect.timeout and disables interactive credential prompts, so
     * the check times out silently instead and returns false safely.
     */
    private boolean checkRemoteBranchExists(String workingDirectory, String branchName) {
        try {
            // These -c settings apply only to this one command. The git server is never asked to
            // change its configuration.
            ProcessBuilder builder = createGitProcessBuilder(
                    "git",
                    "-c", "connect.timeout=5",          // 5-second connection timeout
                    "-c", "http.lowSpeedLimit=1000",     // abort if < 1KB/s
                    "-c", "http.lowSpeedTime=3",         // for 3 seconds
                    "ls-remote", "--exit-code", "--heads", "origin", branchName);
            builder.directory(new File(workingDirectory));
            builder.redirectErrorStream(true);
            Process process = builder.start();

            // Give it max 5 seconds total then kill — never block indefinitely
            boolean finished = process.waitFor(5, TimeUnit.SECONDS);
            if (!finished) {
                process.destroyForcibly();
                return false;
            }

            // exitValue is safe to call here because waitFor returned true, which means the
            // process has already ended.
            boolean exists = (process.exitValue() == 0);
            logger.info("Remote branch origin/" + branchName + " exists: " + exists);
            return exists;
        } catch (Exception e) {
            // Any error, such as a missing origin, is read as the branch not existing. Callers
            // then skip the pull.
            return false; // safe default — treat as non-existent
        }
    }
    private boolean checkRemoteBranchExistsAfterFetch(String workingDirectory, String branchName) {
        try {
            // (1) FETCH FIRST – update local knowledge about remote
            ProcessBuilder fetchBuilder = createGitProcessBuilder("git", "fetch", "origin");
            fetchBuilder.directory(new File(workingDirectory));
            fetchBuilder.redirectErrorStream(true);
            fetchBuilder.start().waitFor();  // do not read output, just wait

            // (2) NOW CHECK REMOTE BRANCHES (local refs are fresh)
            ProcessBuilder builder = createGitProcessBuilder("git", "branch", "-r", "--list", "origin/" + branchName);
            builder.directory(new File(workingDirectory));
            builder.redirectErrorStream(true);
            Process process = builder.start();
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
            StringBuilder output = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) output.append(line);
            reader.close();
            process.waitFor();
            boolean exists = output.toString().trim().contains("origin/" + branchName);
            logger.info("Remote branch origin/" + branchName + " exists: " + exists);
            return exists;
        } catch (Exception e) { return false; }
    }

    private boolean executeGitCheckoutSync(String workingDirectory, String branchName) {
        try {
            // The exit code alone decides. The output is neither read nor logged.
            ProcessBuilder builder = createGitProcessBuilder("git", "checkout", branchName);
            builder.directory(new File(workingDirectory));
            builder.redirectErrorStream(true);
            return builder.start().waitFor() == 0;
        } catch (Exception e) { return false; }
    }

    private boolean executeGitCreateBranchSync(String workingDirectory, String branchName) {
        try {
            // "checkout -b" fails if the branch already exists, so callers check for a local
            // branch first or work in a fresh clone.
            ProcessBuilder builder = createGitProcessBuilder("git", "checkout", "-b", branchName);
            builder.directory(new File(workingDirectory));
            builder.redirectErrorStream(true);
            Process process = builder.start();
            // Each output line goes to the application log with a prefix, which is the only trace
            // of why creation failed.
            new BufferedReader(new InputStreamReader(process.getInputStream()))
                    .lines().forEach(l -> logger.info("create-branch: " + l));
            return process.waitFor() == 0;
        } catch (Exception e) { return false; }
    }

    private boolean executeGitBranchRenameSync(String workingDirectory, String branchName) {
        try {
            ProcessBuilder builder = createGitProcessBuilder(
                    "git", "branch", "-M", branchName.trim());
            builder.directory(new File(workingDirectory));
            builder.redirectErrorStream(true);
            return builder.start().waitFor() == 0;
        } catch (Exception e) { return false; }
    }

    private boolean executeGitAddSync(String workingDirectory) {
        try {
            // "-A" stages new, modified and deleted files across the whole work tree.
            ProcessBuilder builder = createGitProcessBuilder("git", "add", "-A");
            builder.directory(new File(workingDirectory));
            builder.redirectErrorStream(true);
            Process process = builder.start();
            new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))
                    .lines().forEach(l -> logger.info("git add: " + l));
            return process.waitFor() == 0;
        } catch (Exception e) { return false; }
    }

    private Map<String, Object> executeGitCommitSync(String workingDirectory, String commitMessage) {
        try {
            // A null message throws here, and the catch reports "Git commit error".
            commitMessage = commitMessage.trim();
            ProcessBuilder builder = createGitProcessBuilder("git", "commit", "-m", commitMessage);
            builder.directory(new File(workingDirectory));
            builder.redirectErrorStream(true);
            Process process = builder.start();
            StringBuilder output = new StringBuilder();
            new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))
                    .lines().forEach(l -> output.append(l).append("\n"));
            process.waitFor();
            String out = output.toString();
            // Checked before the exit code because git commit exits non-zero when there is nothing
            // to commit. Treating that as success lets the workflows go on to pull and push.
            if (out.contains("nothing to commit") || out.contains("no changes")) {
                Map<String, Object> r = new HashMap<>();
                r.put("success", true);
                r.put("message", "No changes to commit (framework already up-to-date)");
                return r;
            }
            // exitValue can be read here because waitFor above has already returned.
            if (process.exitValue() == 0) {
                Map<String, Object> r = new HashMap<>();
                r.put("success", true); r.put("message", "Committed successfully");
                return r;
            }
            return fail("Git commit failed: " + out);
        } catch (Exception e) { return fail("Git commit error: " + e.getMessage()); }
    }

    /**
     * Pull from origin/{branch}.
     * Tries standard pull first.
     * On "refusing to merge unrelated histories" → auto-retries with --allow-unrelated-histories.
     */
    private Map<String, Object> executeGitPullSync(String workingDirectory, String branchName) {
        try {
            // Only a null branch becomes "main".
            branchName = (branchName != null) ? branchName.trim() : "main";

            // Attempt 1: normal pull
            ProcessBuilder builder = createGitProcessBuilder("git", "pull", "--no-rebase", "origin", branchName);
            // The pull command ("--no-rebase") merges rather than rebases, so local commits are
            // kept and a merge commit is made when the histories have diverged.
            builder.directory(new File(workingDirectory));
            builder.redirectErrorStream(true);
            Process process = builder.start();

            StringBuilder output = new StringBuilder();
            // Each line is both kept for the result and logged, so a failed pull can be diagnosed
            // from the application log.
            new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))
                    .lines().forEach(l -> { output.append(l).append("\n"); logger.info("pull: " + l); });

            int exitCode = process.waitFor();
            String out = output.toString();

            // Attempt 2: retry with --allow-unrelated-histories when histories are unrelated
            if (exitCode != 0 && out.contains("refusing to merge unrelated histories")) {
                // git refuses to merge branches with no common ancestor. That happens after a
                // repository is reinitialized, so the pull is retried with
                // "--allow-unrelated-histories".
                ProcessBuilder retryBuilder = createGitProcessBuilder(
                        "git", "pull", "--no-rebase", "origin", branchName, "--allow-unrelated-histories");
                retryBuilder.directory(new File(workingDirectory));
                retryBuilder.redirectErrorStream(true);
                Process retryProcess = retryBuilder.start();
                StringBuilder retryOutput = new StringBuilder();
                new BufferedReader(new InputStreamReader(
                        retryProcess.getInputStream(), StandardCharsets.UTF_8))
                        .lines().forEach(l -> { retryOutput.append(l).append("\n"); logger.info("pull-retry: " + l); });
                int retryExitCode = retryProcess.waitFor();
                String retryOut = retryOutput.toString();

                // A non-zero exit whose output says "Already up to date" still counts as success.
                if (retryExitCode != 0 && !retryOut.contains("Already up to date")) {
                    if (retryOut.toUpperCase().contains("CONFLICT")) {
                        Map<String, Object> r = new HashMap<>();
                        r.put("success", false);
                        // The "CONFLICT: " prefix makes the callers' upper-case check on "message"
                        // detect this case.
                        r.put("message", "CONFLICT: " + retryOut);
                        r.put("output", retryOut);
                        return r;
                    }
                    return fail("Git pull --allow-unrelated-histories failed: " + retryOut);
                }
                Map<String, Object> r = new HashMap<>();
                r.put("success", true);
                r.put("output", retryOut);
                return r;
            }

            // Same rule for the first attempt. A conflict here fails with git's own CONFLICT lines
            // inside the message.
            if (exitCode != 0 && !out.contains("Already up to date"))
                return fail("Git pull failed: " + out);

            Map<String, Object> r = new HashMap<>();
            r.put("success", true);
            // "output" is present only on success, and callers look there for conflicts reported
            // by a merge that otherwise finished.
            r.put("output", out);
            return r;

        } catch (Exception e) { return fail("Git pull error: " + e.getMessage()); }
    }

    public Map<String, Object> executeGitPushWithUpstreamSync(String workingDirectory, String branchName) {
        try {
            // A null branch throws here, and the catch reports "Git push error".
            branchName = branchName.trim();
            // "-u" sets origin/<branch> as the upstream and creates the remote branch if it is
            // missing.
            ProcessBuilder builder = createGitProcessBuilder("git", "push", "-u", "origin", branchName);
            builder.directory(new File(workingDirectory));
            builder.redirectErrorStream(true);
            Process process = builder.start();
            StringBuilder output = new StringBuilder();
            new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))
                    .lines().forEach(l -> { output.append(l).append("\n"); logger.info("push: " + l); });
            int exitCode = process.waitFor();
            if (exitCode != 0) {
                String out = output.toString();
                // The failures are sorted in this order, so the first match wins. For example,
                // output containing both "rejected" and "denied" is reported as PUSH REJECTED.
                // "could not read Username" is what git prints when it needs a user name and
                // terminal prompting is disabled.
                if (out.contains("Authentication failed") || out.contains("could not read Username"))
                    return fail("AUTHENTICATION FAILED! Check token has write/repository permissions.\n" + out);
                if (out.contains("rejected") || out.contains("non-fast-forward"))
                    return fail("PUSH REJECTED: Protected branch rule prevents force-push or remote "
                            + "has newer commits.\n"
                            + "Options:\n1. If remote has newer commits: Pull and merge first, then push\n"
                            + "2. If protected branch: Use a non-protected branch or update branch protection rules\n"
                            + "3. Contact repository admin to allow pushes to this branch\n"
                            + "Error details: " + out);
                // This check is case-sensitive, so it matches lower-case "denied" anywhere in the
                // output that the earlier checks did not catch.
                if (out.contains("permission denied") || out.contains("denied"))
                    return fail("PERMISSION DENIED: Your token lacks write permission to this branch.\n"
                            + "Required permissions: repo:write or push access\n"
                            + "Contact repository admin to grant appropriate access.\n" + out);
                return fail("Git push failed: " + out);
            }
            Map<String, Object> r = new HashMap<>();
            r.put("success", true); r.put("message", "Code pushed to origin/" + branchName);
            return r;
        } catch (Exception e) { return fail("Git push error: " + e.getMessage()); }
    }

    private Map<String, Object> executeGitForcePushSync(String workingDirectory, String branchName) {
        try {
            branchName = branchName.trim();
            ProcessBuilder builder = createGitProcessBuilder(
                    "git", "push", "-u", "--force-with-lease", "origin", branchName);
            // "--force-with-lease" overwrites the remote branch only if it still matches what this
            // clone last knew of it.
            builder.directory(new File(workingDirectory));
            builder.redirectErrorStream(true);
            Process process = builder.start();
            StringBuilder output = new StringBuilder();
            new BufferedReader(new InputStreamReader(process.getInputStream()))
                    .lines().forEach(l -> { output.append(l).append("\n"); logger.info("force-push: " + l); });
            int exitCode = process.waitFor();
            if (exitCode != 0) return fail("Push failed: " + output);
            Map<String, Object> r = new HashMap<>();
            // The raw output is included alongside the message.
            r.put("success", true); r.put("message", "Force push successful"); r.put("output", output.toString());
            return r;
        } catch (Exception e) { return fail("Push error: " + e.getMessage()); }
    }

    private String getConflictDetailsSync(String workingDirectory) {
        try {
            ProcessBuilder builder = createGitProcessBuilder(
                    "git", "diff", "--name-only", "--diff-filter=U");
            // "--diff-filter=U" limits the list to unmerged paths, which are the files still in
            // conflict.
            builder.directory(new File(workingDirectory));
            builder.redirectErrorStream(true);
            Process process = builder.start();
            StringBuilder conflicts = new StringBuilder();
            new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))
                    .lines().forEach(l -> conflicts.append("  ").append(l).append("\n"));
            process.waitFor();
            // Each path is indented by two spaces. Fixed advice text takes the place of an empty
            // list.
            return conflicts.length() > 0
                    ? conflicts.toString()
                    : "Unable to detect conflict files. Run `git status` for details.";
        } catch (Exception e) { return "Unable to get conflict details: " + e.getMessage(); }
    }

    /**
     * "hasConflict" appears only in these results, which lets callers tell a merge conflict apart
     * from other failures.
     */
    private Map<String, Object> conflictFail(String conflictFiles, String repoUrl) {
        StringBuilder msg = new StringBuilder();
        msg.append("⚠️  MERGE CONFLICT DETECTED!\n\n");
        msg.append("The remote branch has changes that conflict with your local framework.\n\n");
        msg.append("Conflicting files:\n").append(conflictFiles).append("\n");
        msg.append("HOW TO RESOLVE:\n");
        msg.append("1. Open the conflicting files in your editor\n");
        msg.append("2. Look for conflict markers: <<<<<<<, =======, >>>>>>>\n");
        msg.append("3. Choose which changes to keep and remove conflict markers\n");
        msg.append("4. Run: git add < file>\n");
        msg.append("5. Run: git commit -m \"Resolved conflicts\"\n");
        msg.append("6. Run: git push origin HEAD\n");
        // The repository URL is shown with its token stripped.
        msg.append("Repository: ").append(removeTokenFromUrl(repoUrl));
        Map<String, Object> r = new HashMap<>();
        r.put("success", false); r.put("hasConflict", true); r.put("message", msg.toString());
        return r;
    }

    private String injectTokenIntoUrl(String repoUrl, String repoToken) {
        // A null or blank token returns the URL untouched, which is the usual path when no token
        // is given.
        if (repoToken == null || repoToken.trim().isEmpty()) return repoUrl;
        repoUrl = repoUrl.trim(); repoToken = repoToken.trim();
        try {
            if (repoUrl.startsWith("https://")) {
                String cleanUrl = removeTokenFromUrl(repoUrl);
                // The user-name form depends on host substrings. Hosts containing github.com and
                // the two Azure DevOps hosts get the bare token, and the others get a "user:token"
                // form.
                if (cleanUrl.contains("github.com"))
                    return cleanUrl.replace("https://", "https://" + repoToken + "@");
                if (cleanUrl.contains("gitlab")) {
                    // Tokens starting with "gldt-" use "gitlab-ci-token" as the user, and all
                    // other tokens use "oauth2".
                    String prefix = repoToken.startsWith("glpat-") ? "oauth2"
                            : repoToken.startsWith("gldt-") ? "gitlab-ci-token" : "oauth2";
                    return cleanUrl.replace("https://", "https://" + prefix + ":" + repoToken + "@");
                }
                if (cleanUrl.contains("bitbucket.org"))
                    return cleanUrl.replace("https://", "https://x-token-auth:" + repoToken + "@");
                if (cleanUrl.contains("dev.azure.com") || cleanUrl.contains("visualstudio.com"))
                    return cleanUrl.replace("https://", "https://" + repoToken + "@");
                // Any other https host gets "oauth2" as the user name.
                return cleanUrl.replace("https://", "https://oauth2:" + repoToken + "@");
            } else if (repoUrl.startsWith("http://"))
                return injectTokenIntoUrl(repoUrl.replace("http://", "https://"), repoToken);
            // Any other scheme, such as an SSH address, comes back unchanged, so no credential is
            // recorded for it later.
            return repoUrl;
        } catch (Exception e) { logger.log(Level.WARNING, "Error injecting token", e); return repoUrl; }
    }

    /** The URL without its token, which is remembered for the environment of git's processes. */
    private String withoutToken(String repoUrl) {
        String cleanUrl = removeTokenFromUrl(repoUrl);
        if (!cleanUrl.equals(repoUrl)) {
            String userInfo = repoUrl.substring("https://".length(), repoUrl.indexOf('@'));
            // A bare token such as "tok" is stored as "tok:", so the Base64 header in
            // createGitProcessBuilder always encodes a "user:password" pair.
            remoteCredentials.put(cleanUrl, userInfo.contains(":") ? userInfo : userInfo + ":");
        }
        return cleanUrl;
    }

    private String removeTokenFromUrl(String repoUrl) {
        if (repoUrl == null) return null;
        return repoUrl.contains("@") ? repoUrl.replaceAll("https://[^@]+@", "https://") : repoUrl;
    }

    private String normalizeGitUrl(String url) {
        // A null URL becomes "", so comparisons never throw, although null never equals a real
        // URL.
        if (url == null) return "";
        String n = url.trim().toLowerCase();
        if (n.endsWith(".git")) n = n.substring(0, n.length() - 4);
        if (n.endsWith("/"))    n = n.substring(0, n.length() - 1);
        n = n.replace("git@github.com:",  "https://github.com/");
        n = n.replace("git@gitlab.com:",  "https://gitlab.com/");
        return n;
    }

    private void configureGitCredentials(String workingDirectory) {
        try {
            // An empty credential.helper value resets the list of helpers inherited from global
            // config. git then neither asks a helper for credentials nor stores them through one.
            ProcessBuilder builder = createGitProcessBuilder("git", "config", "--local", "credential.helper", "");
            builder.directory(new File(workingDirectory));
            builder.redirectErrorStream(true);
            builder.start().waitFor();
            logger.info("Git credential helper disabled — using the token handed to git");
        } catch (Exception e) { logger.log(Level.WARNING, "Failed to configure git credentials", e); }
    }

    /**
     * This is the shared failure shape. Callers unbox "success", so every map returned by these
     * helpers must carry it.
     */
    private Map<String, Object> fail(String message) {
        Map<String, Object> r = new HashMap<>();
        r.put("success", false);
        r.put("message", message);
        return r;
    }

    private Map<String, Object> okWithAction(String message, String action) {
        Map<String, Object> r = new HashMap<>();
        r.put("success", true); r.put("message", message);
        // "needsInitialPush" is always true in these results, whatever action was taken.
        r.put("action", action); r.put("needsInitialPush", true);
        return r;
    }

    /**
     * Keeps null as null, so callers can still tell an absent value from an empty one.
     */
    private String trim(String s)         { return s != null ? s.trim() : null; }
    private String sanitize(String name)  {
        if (name == null) return "default";
        // For example, " My App!! " is trimmed to "My App!!", becomes "My_App__", collapses to
        // "My_App_", and ends as "My_App". A name made only of symbols ends up empty.
        return name.trim()
                .replaceAll("[^a-zA-Z0-9_-]", "_")
                .replaceAll("_+", "_")
                .replaceAll("^_|_$", "");
    }
    private String extractRepoFolderName(String repoUrl) {
        if (repoUrl == null || repoUrl.trim().isEmpty()) return "repo";
        String url = repoUrl.trim();
        if (url.endsWith(".git"))  url = url.substring(0, url.length() - 4);
        if (url.endsWith("/"))     url = url.substring(0, url.length() - 1);
        int lastSlash = url.lastIndexOf('/');
        return (lastSlash >= 0) ? url.substring(lastSlash + 1) : url;
    }
}
