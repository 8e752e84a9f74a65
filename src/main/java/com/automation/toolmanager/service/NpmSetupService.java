/*
 * Runs npm install in a given folder through the login shell supplied by ScriptExecutionService,
 * with PATH extended by that service. It folds the exit code and the combined output into a result
 * map. Failures do not throw: a non-zero exit and any caught exception both give success false and
 * a failedCommand entry.
 */
package com.automation.toolmanager.service;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.springframework.stereotype.Service;

@Service
public class NpmSetupService {

    private static final Logger logger = Logger.getLogger(NpmSetupService.class.getName());

    /**
     * Runs {@code npm install} in the project folder through a login shell.
     *
     * @return result map: success (boolean), message (npm output), failedCommand (on failure)
     */
    public Map<String, Object> installDependencies(String projectDir) {
        String command = "npm install";
        Map<String, Object> result = new HashMap<>();
        try {
            String[] shell = ScriptExecutionService.loginShellCommand();
            // Appends the command as one final argument after the shell prefix; for example, a
            // two-entry prefix becomes a three-entry array with "npm install" at index 2.
            String[] commandLine = Arrays.copyOf(shell, shell.length + 1);
            commandLine[shell.length] = command;

            ProcessBuilder builder = new ProcessBuilder(commandLine);
            builder.directory(new File(projectDir));
            // Replaces PATH with the augmented value built from the inherited one, so the shell's
            // command lookup starts from that value.
            builder.environment().put("PATH",
                    ScriptExecutionService.buildAugmentedPath(builder.environment().get("PATH")));
            // Merging stderr into stdout lets the single read below collect all the output, and no
            // unread error pipe can fill and stall npm.
            builder.redirectErrorStream(true);
            Process process = builder.start();

            // Reading to end-of-stream before waitFor keeps the child from blocking on a full
            // output pipe while this thread waits; the output is trimmed of surrounding
            // whitespace.
            String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
            int exitCode = process.waitFor();
            logger.info("npm install [" + projectDir + "] → exit " + exitCode);

            result.put("success", exitCode == 0);
            result.put("message", output);
            if (exitCode != 0) result.put("failedCommand", command);
        } catch (Exception e) {
            result.put("success", false);
            // May be null when the exception carries no message.
            result.put("message", e.getMessage());
            result.put("failedCommand", command);
        }
        return result;
    }
}
