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

        Path moved = automationPath.resolveSibling("automation-path-moved");
        Files.move(automationPath, moved);
        try {
            assertFalse(rest.getForObject("/api/json/checkAutomationPath", Boolean.class));
        } finally {
            Files.move(moved, automationPath);
        }
    }

    @Test
    void servesALocalFileByItsAbsolutePath(@TempDir Path dir) throws Exception {
        Path file = Files.writeString(dir.resolve("notes.txt"), "served from disk");
        assertEquals("served from disk", rest.getForObject("/api/file" + file.toAbsolutePath(), String.class));
    }
}
