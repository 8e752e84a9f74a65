/*
 * Tests that ScriptExecutionService runs a shell script, or a command in a given working
 * directory, and streams each output line to an SSE emitter as a data event. The output is
 * followed by an "exit" event carrying the exit code, or an "error" event when the script file or
 * directory is missing. Assertions match substrings of RecordingEmitter's text against the wire
 * format of SSE events.
 */
package com.automation.toolmanager.service;

import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

import com.automation.toolmanager.RecordingEmitter;

class ScriptExecutionServiceTest {

    private final ScriptExecutionService service = new ScriptExecutionService();

    @Test
    void scriptStreamsItsOutputAndExitCode(@TempDir Path dir) throws Exception {
        // Exiting with 3 rather than 0 shows that the reported code comes from the script itself.
        Path script = Files.writeString(dir.resolve("run.sh"), "echo from the script\nexit 3\n");
        RecordingEmitter emitter = new RecordingEmitter();
        service.executeScript(script.toString(), emitter);

        assertTrue(emitter.text().contains("data:from the script\n"));
        assertTrue(emitter.text().contains("event:exit\ndata:Script completed with exit code: 3"));
    }

    @Test
    void commandStreamsItsOutputFromItsDirectory(@TempDir Path dir) throws Exception {
        // The empty marker file gives ls one known name to expect in the output.
        Files.writeString(dir.resolve("marker.txt"), "");
        RecordingEmitter emitter = new RecordingEmitter();
        service.executeCommandInDirectory("ls", dir.toString(), emitter);

        assertTrue(emitter.text().contains("data:marker.txt\n"));
        assertTrue(emitter.text().contains("event:exit\ndata:Command completed with exit code: 0"));
    }

    @Test
    void commandWithPlentyOfOutputFinishesWhenItsStreamIsClosed(@TempDir Path dir) {
        SseEmitter closedByTheClient = new SseEmitter() {
            private int sent;

            @Override
            public synchronized void send(SseEventBuilder builder) throws IOException {
                // The counter persists across calls, so the fifth send and every later one fails,
                // as a closed client connection would.
                if (++sent > 4) throw new IOException("Broken pipe");
            }
        };
        // Printing 500000 lines needs far more than four sends, so this passes only if the call
        // returns once sending fails.
        assertTimeoutPreemptively(Duration.ofSeconds(60),
                () -> service.executeCommandInDirectory("seq 1 500000", dir.toString(), closedByTheClient));
    }

    @Test
    void missingScriptOrDirectoryGivesTheErrorEvent(@TempDir Path dir) {
        RecordingEmitter script = new RecordingEmitter();
        service.executeScript(dir.resolve("missing.sh").toString(), script);
        assertTrue(script.text().contains("event:error\ndata:[ERROR] Script file not found: "));

        RecordingEmitter command = new RecordingEmitter();
        // The "missing" subdirectory is never created, so the directory check must reject it.
        service.executeCommandInDirectory("echo never", dir.resolve("missing").toString(), command);
        assertTrue(command.text().contains("event:error\ndata:[ERROR] Working directory does not exist: "));
    }
}
