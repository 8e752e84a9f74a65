/*
 * Drives POST /api/json/initializeFramework against local bare repositories that GitFixtures
 * builds before each test: base holds the framework to copy (pom.xml and README.md), and target is
 * the repository to push into. The layout the tests expect is automationPath/project as the git
 * working folder, with the framework copied into automationPath/project/project. Results are read
 * from the answer's status and flags and from the file list of a branch. Because the project name
 * carries System.nanoTime, tests that share the AUTOMATION_PATH folder do not collide.
 */
package com.automation.toolmanager.controller;

import static com.automation.toolmanager.GitFixtures.bareRepo;
import static com.automation.toolmanager.GitFixtures.files;
import static com.automation.toolmanager.GitFixtures.git;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.ResponseEntity;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class InitializeFrameworkTest {

    @Autowired
    private TestRestTemplate rest;

    @TempDir
    Path remotes;

    private final Path automationPath = Path.of(System.getenv("AUTOMATION_PATH"));
    /**
     * This is not final because two tests rename the project partway through, so that their second
     * call works on a fresh folder.
     */
    private String project = "proj" + System.nanoTime();
    private String base;
    private String target;

    @BeforeEach
    void repositories() throws Exception {
        Files.createDirectories(automationPath);
        base = bareRepo(remotes, "base", "pom.xml", "<project/>", "README.md", "base framework");
        target = bareRepo(remotes, "target", "README.md", "target repo");
    }

    /**
     * The body is a HashMap because repoUrl and repoBranch may be null, and Map.of throws on null
     * values.
     */
    private ResponseEntity<Map> initialize(String repoUrl, String branch, String baseUrl, String frameworkType) {
        Map<String, String> body = new HashMap<>();
        body.put("projectName", project);
        body.put("baseFrameworkUrl", baseUrl);
        body.put("repoUrl", repoUrl);
        body.put("repoBranch", branch);
        body.put("frameworkType", frameworkType);
        return rest.postForEntity("/api/json/initializeFramework", body, Map.class);
    }

    @Test
    void freshProjectIsPushedIntoTheTargetRepoThenSyncedWhenAlreadyInitialized() throws Exception {
        ResponseEntity<Map> fresh = initialize(target, "main", base, "SEL_UI");
        assertEquals(200, fresh.getStatusCode().value());
        assertEquals(Boolean.FALSE, fresh.getBody().get("alreadyInitialized"));
        assertTrue(files(target, "main").contains(project + "/pom.xml"));
        assertFalse(Files.exists(automationPath.resolve(project).resolve(project).resolve(".git")));

        // A file changed locally after the first call must reach the target on the second call, so
        // an initialized project is synced rather than cloned again.
        Files.writeString(automationPath.resolve(project).resolve(project).resolve("notes.txt"), "local change");
        ResponseEntity<Map> again = initialize(target, "main", base, "SEL_UI");
        assertEquals(200, again.getStatusCode().value());
        assertEquals(Boolean.TRUE, again.getBody().get("alreadyInitialized"));
        assertTrue(files(target, "main").contains(project + "/notes.txt"));
    }

    @Test
    void freshProjectGoesToABranchTheTargetDoesNotHaveYet() throws Exception {
        // The target has no feature branch, so the call must create it and leave main without the
        // project.
        assertEquals(200, initialize(target, "feature", base, "SEL_UI").getStatusCode().value());
        assertTrue(files(target, "feature").contains(project + "/README.md"));
        assertFalse(files(target, "main").contains(project));
    }

    @Test
    void changedRepoUrlUpdatesTheRemoteAndEnsuresTheBranch() throws Exception {
        initialize(target, "main", base, "SEL_UI");
        String other = bareRepo(remotes, "other", "OTHER.md", "another repository");

        // A different remote and a new branch must change the origin URL of the existing
        // repository and push onto the release branch.
        ResponseEntity<Map> moved = initialize(other, "release", base, "SEL_UI");
        assertEquals(200, moved.getStatusCode().value());
        assertEquals(other, git(automationPath.resolve(project), "remote", "get-url", "origin").trim());
        assertTrue(files(other, "release").contains(project + "/pom.xml"));
    }

    @Test
    void conflictingCommitInTheChangedRepoAnswersConflict() throws Exception {
        initialize(target, "main", base, "SEL_UI");
        // The other repository already holds project/README.md with different content, so the push
        // collides with the base framework's README.md.
        String other = bareRepo(remotes, "other", project + "/README.md", "a conflicting readme");

        ResponseEntity<Map> conflict = initialize(other, "main", base, "SEL_UI");
        assertEquals(409, conflict.getStatusCode().value());
        assertEquals(Boolean.TRUE, conflict.getBody().get("hasConflict"));
        assertTrue(conflict.getBody().get("message").toString().contains(project + "/README.md"));
    }

    @Test
    void folderWithoutGitIsInitializedWithTheRemote() throws Exception {
        // A folder that exists without .git keeps its files: kept.txt ends up at docs/kept.txt in
        // the repository, next to the framework and the target's own README.md.
        Path folder = Files.createDirectories(automationPath.resolve(project).resolve("docs"));
        Files.writeString(folder.resolve("kept.txt"), "already here");

        assertEquals(200, initialize(target, "main", base, "SEL_UI").getStatusCode().value());
        assertEquals(target, git(automationPath.resolve(project), "remote", "get-url", "origin").trim());
        String pushed = files(target, "main");
        assertTrue(pushed.contains("docs/kept.txt") && pushed.contains(project + "/pom.xml") && pushed.contains("README.md"));
    }

    @Test
    void localOnlyProjectIsClonedWithoutGitThenReportedAsPresent() {
        // With repoUrl and branch both null, the framework is only copied locally without a
        // repository, and the next call still reports alreadyInitialized.
        ResponseEntity<Map> fresh = initialize(null, null, base, "SEL_UI");
        assertEquals(200, fresh.getStatusCode().value());
        Path projectFolder = automationPath.resolve(project).resolve(project);
        assertTrue(Files.exists(projectFolder.resolve("pom.xml")));
        assertFalse(Files.exists(projectFolder.resolve(".git")));

        assertEquals(Boolean.TRUE, initialize(null, null, base, "SEL_UI").getBody().get("alreadyInitialized"));
    }

    @Test
    void playwrightProjectRunsNpmInstallAndAFailedInstallNamesTheCommand() throws Exception {
        String playwright = bareRepo(remotes, "pw", "package.json", "{\"name\":\"pw-project\",\"version\":\"1.0.0\"}");
        ResponseEntity<Map> installed = initialize(target, "main", playwright, "Playwright");
        assertEquals(200, installed.getStatusCode().value());
        assertEquals(Boolean.TRUE, installed.getBody().get("npmInstalled"));
        assertTrue(Files.exists(automationPath.resolve(project).resolve(project).resolve("package-lock.json")));

        String broken = bareRepo(remotes, "broken", "package.json", "{ broken");
        // The suffix gives a new folder. The unparsable package.json then makes the PL_UI setup
        // answer 500, with the failing step named in the message.
        project = project + "-broken";
        ResponseEntity<Map> failed = initialize(null, null, broken, "PL_UI");
        assertEquals(500, failed.getStatusCode().value());
        assertTrue(failed.getBody().get("message").toString().contains("[npm install]"));
    }

    @Test
    void blankOrEscapingProjectNameOrNoBaseFrameworkUrlIsABadRequest() {
        // A blank project name and a missing baseFrameworkUrl are each refused with 400.
        assertEquals(400, rest.postForEntity("/api/json/initializeFramework",
                Map.of("projectName", " ", "baseFrameworkUrl", base), Map.class).getStatusCode().value());
        assertEquals(400, rest.postForEntity("/api/json/initializeFramework",
                Map.of("projectName", "x"), Map.class).getStatusCode().value());

        String escaping = project;
        // The ../ prefix would put the project beside AUTOMATION_PATH. The call must be refused,
        // and no folder may appear there.
        project = "../" + escaping;
        assertEquals(400, initialize(target, "main", base, "SEL_UI").getStatusCode().value());
        assertFalse(Files.exists(automationPath.resolveSibling(escaping)));
    }
}
