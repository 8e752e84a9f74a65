/*
 * Calls UniversalGitSync.syncRepositoryToFolder directly on local bare repositories and checks the
 * address that GitUrlBuilder.buildRepoUrl builds for each platform. The sync copies the source's
 * main branch into a QATest folder on a target branch, and the tests expect what the target
 * already held to stay alongside it. Users, tokens and platforms are passed but have no effect
 * with plain path remotes. One test plants a lock file in the target so that the push fails and
 * the failure surfaces as an IOException.
 */
package com.automation.toolmanager.git;

import static com.automation.toolmanager.GitFixtures.bareRepo;
import static com.automation.toolmanager.GitFixtures.files;
import static com.automation.toolmanager.GitFixtures.git;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.automation.toolmanager.git.UniversalGitSync.GitPlatform;

class UniversalGitSyncTest {

    @TempDir
    Path remotes;

    /**
     * The arguments are, in order: source, target, source user and token, target user and token,
     * source and target platform, source branch, target branch, and folder.
     */
    private void sync(String source, String target, String targetBranch) throws Exception {
        UniversalGitSync.syncRepositoryToFolder(source, target, "user", "token", "user", "token",
                GitPlatform.GITHUB, GitPlatform.GITLAB, "main", targetBranch, "QATest");
    }

    @Test
    void syncCreatesTheTargetBranchWithTheSourceInItsFolder() throws Exception {
        String source = bareRepo(remotes, "source", "src/App.java", "class App {}");
        String target = bareRepo(remotes, "target", "README.md", "target");

        sync(source, target, "dev");

        // dev did not exist in the target, so it is created with the target's README.md plus the
        // source under QATest. No .git entries are copied, and main is not touched.
        String synced = files(target, "dev");
        assertTrue(synced.contains("QATest/src/App.java") && synced.contains("README.md"));
        assertFalse(synced.contains(".git/"));
        assertFalse(files(target, "main").contains("QATest"));
    }

    @Test
    void syncCommitsOntoAnExistingBranch() throws Exception {
        String source = bareRepo(remotes, "source", "tests/login.spec", "login");
        String target = bareRepo(remotes, "target", "README.md", "target");

        sync(source, target, "main");

        assertTrue(files(target, "main").contains("QATest/tests/login.spec"));
        // The message follows the form source branch, then target branch and folder: main becomes
        // "main to main/QATest".
        assertEquals("Synced from main to main/QATest", git(Path.of(target), "log", "-1", "--format=%s", "main").trim());
    }

    @Test
    void symbolicLinksAreSyncedAsLinksAndNeverFollowed() throws Exception {
        Path outside = Files.createDirectories(remotes.resolve("outside"));
        Path hostFile = Files.writeString(outside.resolve("host.txt"), "a file of this machine");
        String source = bareRepo(remotes, "source", "App.java", "class App {}");
        Path work = remotes.resolve("source-work");
        // The links are committed in the source's work clone and pushed, so the source's main
        // holds a file link and a folder link that point outside the repository.
        Files.createSymbolicLink(work.resolve("link-file"), hostFile);
        Files.createSymbolicLink(work.resolve("link-dir"), outside);
        git(work, "add", "-A");
        git(work, "commit", "-q", "-m", "links");
        git(work, "push", "-q", "origin", "HEAD:main");
        String target = bareRepo(remotes, "target", "README.md", "target");

        sync(source, target, "main");

        // Git stores a symbolic link as a blob holding its target path with no trailing newline,
        // so git show prints exactly the path and the exact comparison holds.
        assertEquals(hostFile.toString(), git(Path.of(target), "show", "main:QATest/link-file"));
        assertEquals(outside.toString(), git(Path.of(target), "show", "main:QATest/link-dir"));
        assertTrue(Files.exists(hostFile));
    }

    @Test
    void rejectedPushFailsTheSync() throws Exception {
        String source = bareRepo(remotes, "source", "src/App.java", "class App {}");
        String target = bareRepo(remotes, "target", "README.md", "target");
        // A main.lock file under refs/heads keeps git from updating main in the bare repository,
        // so the push is rejected.
        Files.createFile(Path.of(target, "refs/heads/main.lock"));

        assertThrows(IOException.class, () -> sync(source, target, "main"));
    }

    @Test
    void repoUrlOfEachPlatform() {
        assertEquals("https://github.com/org/repo.git", GitUrlBuilder.buildRepoUrl(GitPlatform.GITHUB, "org", "repo"));
        assertEquals("https://gitlab.com/org/repo.git", GitUrlBuilder.buildRepoUrl(GitPlatform.GITLAB, "org", "repo"));
        assertEquals("https://bitbucket.org/org/repo.git", GitUrlBuilder.buildRepoUrl(GitPlatform.BITBUCKET, "org", "repo"));
        // With no project argument, Azure uses the organisation as the project. With "proj" given,
        // that value goes in the project position.
        assertEquals("https://dev.azure.com/org/org/_git/repo", GitUrlBuilder.buildRepoUrl(GitPlatform.AZURE_REPOS, "org", "repo"));
        assertEquals("https://dev.azure.com/org/proj/_git/repo",
                GitUrlBuilder.buildRepoUrl(GitPlatform.AZURE_REPOS, "org", "repo", "proj"));
        // With no region argument, CodeCommit uses us-east-1. A fourth argument such as eu-west-1
        // replaces the region in the host.
        assertEquals("https://git-codecommit.us-east-1.amazonaws.com/v1/repos/repo",
                GitUrlBuilder.buildRepoUrl(GitPlatform.AWS_CODECOMMIT, "org", "repo"));
        assertEquals("https://git-codecommit.eu-west-1.amazonaws.com/v1/repos/repo",
                GitUrlBuilder.buildRepoUrl(GitPlatform.AWS_CODECOMMIT, "org", "repo", "eu-west-1"));
    }
}
