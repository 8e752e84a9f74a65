/*
 * Boots the whole application on a random port and calls it over HTTP through TestRestTemplate,
 * covering the health answer, the automation-path check, file serving and the cross-origin
 * preflight. The folder tests take their path from the AUTOMATION_PATH environment variable, so it
 * must be set: getenv returns null otherwise, and Path.of throws on null. One test moves that
 * shared folder away and relies on its finally block to move it back, so the later tests still
 * find it.
 */
package com.automation.toolmanager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class ServiceEndpointsTest {

    @Autowired
    private TestRestTemplate rest;

    @Test
    void healthAnswersUp() {
        assertEquals("UP", rest.getForObject("/api/json/health", Map.class).get("status"));
    }

    @Test
    void automationPathCheckFollowsTheFolder() throws Exception {
        Path automationPath = Path.of(System.getenv("AUTOMATION_PATH"));
        Files.createDirectories(automationPath);
        assertTrue(rest.getForObject("/api/json/checkAutomationPath", Boolean.class));

        // The folder is moved beside itself rather than deleted, so its contents survive and the
        // finally block can restore it even when the assertion fails.
        Path moved = automationPath.resolveSibling("automation-path-moved");
        Files.move(automationPath, moved);
        try {
            assertFalse(rest.getForObject("/api/json/checkAutomationPath", Boolean.class));
        } finally {
            Files.move(moved, automationPath);
        }
    }

    @Test
    void servesAFileOfTheAutomationPathByItsAbsolutePathAndNoneOutsideIt(@TempDir Path dir) throws Exception {
        Path automationPath = Files.createDirectories(Path.of(System.getenv("AUTOMATION_PATH")));
        Path file = Files.writeString(automationPath.resolve("notes.txt"), "served from disk");
        // An absolute Unix path already starts with a slash, so /tmp/auto/notes.txt turns into the
        // URL /api/file/tmp/auto/notes.txt.
        assertEquals("served from disk", rest.getForObject("/api/file" + file.toAbsolutePath(), String.class));

        // This file has the same name but lies outside the automation folder, and it must get 404,
        // so the endpoint decides by location, not by file name.
        Path outside = Files.writeString(dir.resolve("notes.txt"), "not served");
        assertEquals(404, rest.getForEntity("/api/file" + outside.toAbsolutePath(), String.class).getStatusCode().value());
    }

    /**
     * Sends only the CORS preflight, an OPTIONS request carrying Origin and
     * Access-Control-Request-Method POST, and returns just its status code.
     */
    private int preflightFrom(String origin) {
        HttpHeaders headers = new HttpHeaders();
        headers.setOrigin(origin);
        headers.setAccessControlRequestMethod(HttpMethod.POST);
        return rest.exchange("/api/json/initializeFramework", HttpMethod.OPTIONS, new HttpEntity<>(headers), String.class)
                .getStatusCode().value();
    }

    @Test
    void crossOriginCallsAreTakenFromPagesOfThisMachineOnly() {
        // A page on localhost is accepted with 200, while a page on any other host is refused with
        // 403.
        assertEquals(200, preflightFrom("http://localhost:3000"));
        assertEquals(403, preflightFrom("http://pages.example"));
    }
}
