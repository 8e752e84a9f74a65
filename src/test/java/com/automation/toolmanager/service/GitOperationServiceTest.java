/*
 * Exercises GitOperationService directly, without a Spring context, against repositories in a
 * temporary folder. It covers the framework push workflow, the sync workflow, and the
 * configuration of a repository's remote. Each call returns a map that the tests read by keys such
 * as success, hasConflict, message and action. A RecordingEmitter captures the streamed progress
 * where an overload accepts one. The sync tests set up clones that are behind their remote or
 * pointed at another repository, so both the pull path and the reinitialise path are taken.
 */
package com.automation.toolmanager.service;

import static com.automation.toolmanager.GitFixtures.bareRepo;
import static com.automation.toolmanager.GitFixtures.files;
import static com.automation.toolmanager.GitFixtures.git;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.automation.toolmanager.RecordingEmitter;

class GitOperationServiceTest {

    @TempDir
    Path dir;

    private final GitOperationService service = new GitOperationService();

    @Test
    void frameworkPushInitialisesGitAndPushesTheProjectFolder() throws Exception {
        String remote = bareRepo(dir, "remote", "README.md", "remote");
        RecordingEmitter emitter = new RecordingEmitter();

        // The project name "My Project" is expected to land as the folder My_Project, with the
        // space turned into an underscore, and a .gitkeep keeps it committed while empty. The
        // remote's README.md must survive the push.
        Map<String, Object> result = service.executeFrameworkPushWorkflow(
                dir.resolve("work").toString(), remote, "main", null, "My Project", emitter);

        assertEquals(true, result.get("success"));
        assertTrue(files(remote, "main").contains("My_Project/.gitkeep"));
        assertTrue(files(remote, "main").contains("README.md"));
        assertTrue(emitter.text().contains("STAGE 3 PASSED"));
    }

    @Test
    void frameworkPushMeetingAConflictingRemoteAnswersHasConflict() throws Exception {
        String remote = bareRepo(dir, "remote", "My_Project/notes.txt", "from the remote");
        Path work = Files.createDirectories(dir.resolve("work/My_Project"));
        Files.writeString(work.resolve("notes.txt"), "from this machine");

        // This overload has no emitter. The local notes.txt differs from the remote's copy at the
        // same path, so the answer reports hasConflict and names My_Project/notes.txt.
        Map<String, Object> result = service.executeFrameworkPushWorkflow(
                dir.resolve("work").toString(), remote, "main", null, "My Project");

        assertEquals(true, result.get("hasConflict"));
        assertTrue(result.get("message").toString().contains("My_Project/notes.txt"));
    }

    @Test
    void workflowSyncCommitsPullsAndPushes() throws Exception {
        String remote = bareRepo(dir, "remote", "README.md", "remote");
        Path work = dir.resolve("work");
        git(dir, "clone", "-q", remote, work.toString());
        Path elsewhere = dir.resolve("elsewhere");
        // The second clone pushes other.txt first, so work falls one commit behind. The sync must
        // pull before its push, or the push would be rejected.
        git(dir, "clone", "-q", remote, elsewhere.toString());
        Files.writeString(elsewhere.resolve("other.txt"), "pushed from elsewhere");
        git(elsewhere, "add", "-A");
        git(elsewhere, "commit", "-q", "-m", "other");
        git(elsewhere, "push", "-q", "origin", "main");
        Files.writeString(work.resolve("local.txt"), "local work");

        Map<String, Object> result = service.executeGitWorkflowSync(
                work.toString(), "local work", "s1", remote, "main", null, null);

        assertEquals("All Git operations completed successfully", result.get("message"));
        assertTrue(files(remote, "main").contains("local.txt"));
        assertTrue(files(remote, "main").contains("other.txt"));
    }

    @Test
    void workflowSyncToAnotherRepoReinitialisesAndForcePushes() throws Exception {
        String first = bareRepo(dir, "first", "README.md", "first");
        Path work = dir.resolve("work");
        git(dir, "clone", "-q", first, work.toString());
        String second = dir.resolve("second.git").toString();
        // second is an empty bare repository. Because it differs from work's origin, the sync
        // takes the reinitialise path.
        git(dir, "init", "-q", "--bare", "-b", "main", second);

        Map<String, Object> result = service.executeGitWorkflowSync(
                work.toString(), "moved", "s2", second, "main", null, null);

        assertEquals("Repository reinitialized and pushed to " + second, result.get("message"));
        assertEquals(second, git(work, "remote", "get-url", "origin").trim());
        // The trimmed log must equal "moved" alone, so the new main holds just the one new commit
        // and none of first's history.
        assertEquals("moved", git(Path.of(second), "log", "--format=%s", "main").trim());
    }

    @Test
    void workflowSyncToAnotherRepoWithTheBranchMergesItsHistory() throws Exception {
        String first = bareRepo(dir, "first", "README.md", "first");
        Path work = dir.resolve("work");
        git(dir, "clone", "-q", first, work.toString());
        // This time second already has its own history on main, so the reinitialised repository
        // must merge it: both READMEs are present and second's commit stays in the log.
        String second = bareRepo(dir, "second", "SECOND.md", "second history");

        Map<String, Object> result = service.executeGitWorkflowSync(
                work.toString(), "moved", "s3", second, "main", null, null);

        assertEquals("Repository reinitialized and pushed to " + second, result.get("message"));
        assertTrue(files(second, "main").contains("SECOND.md") && files(second, "main").contains("README.md"));
        assertTrue(git(Path.of(second), "log", "--format=%s", "main").contains("init second"));
    }

    @Test
    void tokenStaysOutOfTheRepositoryConfig() throws Exception {
        Path work = Files.createDirectories(dir.resolve("work"));

        Map<String, Object> result = service.ensureGitRepositoryConfiguration(
                work.toString(), "https://github.com/org/repo.git", "main", "ghp_secret", null);

        assertEquals("INITIALIZED", result.get("action"));
        assertEquals("https://github.com/org/repo.git", git(work, "remote", "get-url", "origin").trim());
        assertFalse(Files.readString(work.resolve(".git/config")).contains("ghp_secret"));
    }
}
