/*
 * Runs scripts and shell commands as child processes and streams their merged output to a client
 * as server-sent events. The two public @Async entry points follow the same steps: they announce
 * the OS and the target, build a platform-specific command, add an augmented PATH and tool homes
 * to the child environment, then stream output line by line until end of stream. After that they
 * send an "exit" event with the exit code and complete the emitter. Any exception on the way is
 * turned by handleError into an "error" event followed by completeWithError.
 */
package com.automation.toolmanager.service;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

@Service
public class ScriptExecutionService {
    
    private static final String OS = System.getProperty("os.name").toLowerCase();
    private static final boolean IS_WINDOWS = OS.contains("win");
    private static final boolean IS_MAC = OS.contains("mac");
    /**
     * Matches common Unix-like os.name values; for example "linux" contains "nux". More than one
     * flag can be false at once, and then no OS-specific PATH directories are added.
     */
    private static final boolean IS_LINUX = OS.contains("nix") || OS.contains("nux") || OS.contains("aix");
    private static final long SSE_TIMEOUT = 0L;

    /**
     * Gives a shell prefix to which the caller appends the command string: two elements on
     * Windows, three elsewhere. When $SHELL is unset, empty or names a missing file, plain "bash"
     * is used and resolved through PATH. The -l flag starts a login shell, so the user's profile
     * runs before the command.
     */
    public static String[] loginShellCommand() {
        if (IS_WINDOWS) {
            return new String[]{"cmd.exe", "/c"};
        }
        String shell = System.getenv("SHELL");
        if (shell == null || shell.isEmpty() || !new File(shell).exists()) {
            shell = "bash";
        }
        return new String[]{shell, "-l", "-c"};
    }

    /**
     * On Windows a .ps1 file goes to PowerShell with the execution policy bypassed, and anything
     * else goes to cmd /c, with no existence check. On other systems the file must exist and is
     * run through sh, not the login shell used for commands.
     */
    @Async
    public void executeScript(String scriptPath, SseEmitter emitter) {
        try {
            emitter.send(SseEmitter.event()
                .name("message")
                .data("[SYSTEM] OS: " + OS));
            
            emitter.send(SseEmitter.event()
                .name("message")
                .data("[SYSTEM] Starting script execution: " + scriptPath));
            
            ProcessBuilder builder = new ProcessBuilder();
            File scriptFile = new File(scriptPath);
            
            if (IS_WINDOWS) {
                if (scriptPath.endsWith(".ps1")) {
                    builder.command("powershell.exe", "-ExecutionPolicy", "Bypass", "-File", scriptPath);
                } else {
                    builder.command("cmd.exe", "/c", scriptPath);
                }
            } else {
                if (!scriptFile.exists()) {
                    throw new Exception("Script file not found: " + scriptPath);
                }
                // The boolean result is ignored, so a failure to set the bit does not stop the
                // run.
                scriptFile.setExecutable(true);
                builder.command("sh", scriptPath);
            }
            
            // The environment map starts as a copy of this JVM's environment. Only the changes
            // made here differ from the parent.
            Map<String, String> env = builder.environment();
            env.put("PATH", buildAugmentedPath(env.get("PATH")));

            String jh = System.getenv("JAVA_HOME");
            if (jh != null && !jh.isEmpty() && new File(jh).isDirectory()) {
                env.put("JAVA_HOME", jh);
            }
            String mh = System.getenv("MAVEN_HOME");
            // When only M2_HOME is set, the child receives its value under MAVEN_HOME.
            if (mh == null || mh.isEmpty()) mh = System.getenv("M2_HOME");
            if (mh != null && !mh.isEmpty() && new File(mh).isDirectory()) {
                env.put("MAVEN_HOME", mh);
            }
            
            // Merges stderr into stdout, so one reader sees both and stderr lines go out as
            // ordinary "message" events.
            builder.redirectErrorStream(true);
            
            Process process = builder.start();
            
            streamProcessOutput(process, emitter);
            
            // Called only after streaming has hit end of stream or given up. Reaching that point
            // usually means the process has closed its output.
            int exitCode = process.waitFor();
            
            emitter.send(SseEmitter.event()
                .name("exit")
                .data("Script completed with exit code: " + exitCode));
            
            emitter.complete();
            
        } catch (Exception e) {
            handleError(e, emitter);
        }
    }
    
    /**
     * Delegates with no working directory. This direct call does not pass through the Spring
     * proxy, so it runs on the thread already started for executeCommand.
     */
    @Async
    public void executeCommand(String command, SseEmitter emitter) {
        executeCommandInDirectory(command, null, emitter);
    }
    
    @Async
    public void executeCommandInDirectory(String command, String workingDirectory, SseEmitter emitter) {
        try {
            emitter.send(SseEmitter.event()
                .name("message")
                .data("[SYSTEM] OS: " + OS));
            
            emitter.send(SseEmitter.event()
                .name("message")
                .data("[SYSTEM] Executing command: " + command));
            
            if (workingDirectory != null && !workingDirectory.isEmpty()) {
                emitter.send(SseEmitter.event()
                    .name("message")
                    .data("[SYSTEM] Working directory: " + workingDirectory));
            }
            
            ProcessBuilder builder = new ProcessBuilder();
            String[] shellCmd = loginShellCommand();
            // The prefix length differs by platform, so the command string is placed as the third
            // or fourth argument.
            if (IS_WINDOWS) {
                builder.command(shellCmd[0], shellCmd[1], command);
            } else {
                builder.command(shellCmd[0], shellCmd[1], shellCmd[2], command);
            }
            
            if (workingDirectory != null && !workingDirectory.isEmpty()) {
                File workDir = new File(workingDirectory);
                // This check runs after the "Working directory" message has been sent. A bad path
                // therefore produces that message and then an "error" event, and no process is
                // started.
                if (!workDir.exists() || !workDir.isDirectory()) {
                    throw new Exception("Working directory does not exist: " + workingDirectory);
                }
                builder.directory(workDir);
            }
            
            Map<String, String> env = builder.environment();
            env.put("PATH", buildAugmentedPath(env.get("PATH")));

            String jh = System.getenv("JAVA_HOME");
            if (jh != null && !jh.isEmpty() && new File(jh).isDirectory()) {
                env.put("JAVA_HOME", jh);
            }
            String mh = System.getenv("MAVEN_HOME");
            if (mh == null || mh.isEmpty()) mh = System.getenv("M2_HOME");
            if (mh != null && !mh.isEmpty() && new File(mh).isDirectory()) {
                env.put("MAVEN_HOME", mh);
            }
            
            builder.redirectErrorStream(true);
            
            Process process = builder.start();
            
            streamProcessOutput(process, emitter);
            
            int exitCode = process.waitFor();
            
            emitter.send(SseEmitter.event()
                .name("exit")
                .data("Command completed with exit code: " + exitCode));
            
            emitter.complete();
            
        } catch (Exception e) {
            handleError(e, emitter);
        }
    }
    
    /**
     * Builds a PATH in priority order: JAVA_HOME/bin, then Maven bin, then the bundled JDKs and
     * Mavens under ~/.automation-tools, then existing OS-specific directories, and finally the
     * entries of currentPath. The LinkedHashSet keeps only the first occurrence of each entry, so
     * an earlier source wins. For example, on Linux a currentPath of "/usr/bin:/custom" gives
     * "/usr/local/bin:/usr/bin:/bin:…:/custom", with /usr/bin listed once. If nothing is found and
     * currentPath is null or empty, the result is "".
     */
    public static String buildAugmentedPath(String currentPath) {
        Set<String> dirs = new LinkedHashSet<>();
        String sep = File.pathSeparator;
        String userHome = System.getProperty("user.home");

        String jh = System.getenv("JAVA_HOME");
        if (jh != null && !jh.isEmpty() && new File(jh).isDirectory()) {
            // On macOS, JAVA_HOME may point at a bundle root without bin, so Contents/Home/bin is
            // tried there instead.
            File javaBin = IS_MAC && !new File(jh, "bin").isDirectory()
                ? new File(new File(jh, "Contents/Home"), "bin")
                : new File(jh, "bin");
            if (javaBin.isDirectory()) dirs.add(javaBin.getAbsolutePath());
        }

        String mh = System.getenv("MAVEN_HOME");
        if (mh == null || mh.isEmpty()) mh = System.getenv("M2_HOME");
        if (mh != null && !mh.isEmpty() && new File(mh).isDirectory()) {
            File mvnBin = new File(mh, "bin");
            if (mvnBin.isDirectory()) dirs.add(mvnBin.getAbsolutePath());
        }

        File jdkBase = new File(new File(userHome, ".automation-tools"), "java");
        if (jdkBase.isDirectory()) {
            // listFiles returns null on an I/O error, which skips the scan. Entry order follows
            // whatever the file system returns.
            File[] entries = jdkBase.listFiles();
            if (entries != null) {
                for (File f : entries) {
                    if (f.isDirectory() && f.getName().startsWith("jdk-")) {
                        File javaBin = findJavaInDir(f);
                        if (javaBin != null) {
                            // findJavaInDir returns the java executable, so its parent, the bin
                            // directory, is what goes on PATH.
                            dirs.add(javaBin.getParentFile().getAbsolutePath());
                        }
                    }
                }
            }
        }

        File mavenBase = new File(new File(userHome, ".automation-tools"), "maven");
        if (mavenBase.isDirectory()) {
            File[] entries = mavenBase.listFiles();
            if (entries != null) {
                for (File f : entries) {
                    if (f.isDirectory() && f.getName().startsWith("apache-maven-")) {
                        File mvnBin = new File(f, "bin");
                        if (mvnBin.isDirectory()) dirs.add(mvnBin.getAbsolutePath());
                    }
                }
            }
        }

        if (IS_MAC) {
            String[] macDirs = {
                "/opt/homebrew/bin",     // Homebrew on Apple Silicon
                "/opt/homebrew/sbin",
                "/usr/local/bin",        // Homebrew on Intel / standard
                "/usr/local/sbin",
                "/usr/bin",
                "/bin",
                "/usr/sbin",
                "/sbin",
                new File(new File(new File(userHome, ".sdkman"), "candidates/java/current"), "bin").getPath(),
                new File(new File(new File(userHome, ".sdkman"), "candidates/maven/current"), "bin").getPath(),
                new File(new File(userHome, ".sdkman"), "cmds/current/bin").getPath(),
            };
            for (String d : macDirs) if (new File(d).isDirectory()) dirs.add(d);
        }

        if (IS_LINUX) {
            String[] linuxDirs = {
                "/usr/local/bin",
                "/usr/bin",
                "/bin",
                "/usr/sbin",
                "/sbin",
                new File(new File(new File(userHome, ".sdkman"), "candidates/java/current"), "bin").getPath(),
                new File(new File(new File(userHome, ".sdkman"), "candidates/maven/current"), "bin").getPath(),
            };
            for (String d : linuxDirs) if (new File(d).isDirectory()) dirs.add(d);
        }

        if (IS_WINDOWS) {
            String programFiles = System.getenv("ProgramFiles");
            String programFiles86 = System.getenv("ProgramFiles(x86)");
            String appData = System.getenv("APPDATA");
            String localAppData = System.getenv("LOCALAPPDATA");

            // Entries whose environment variable is missing are null and are skipped by the null
            // check in the loop below.
            String[] winDirs = {
                programFiles != null ? programFiles + "\\nodejs" : null,
                programFiles86 != null ? programFiles86 + "\\nodejs" : null,
                appData != null ? appData + "\\npm" : null,
                localAppData != null ? localAppData + "\\npm" : null,
                new File(userHome, "AppData\\Roaming\\npm").getPath(),
                new File(userHome, "AppData\\Local\\npm").getPath(),
                localAppData != null ? localAppData + "\\Microsoft\\WindowsApps" : null,
                new File(userHome, "scoop\\shims").getPath(),
                new File(userHome, ".automation-tools\\node").getPath(),
                "C:\\Program Files\\nodejs",
                "C:\\Program Files (x86)\\nodejs",
                "C:\\Windows\\System32",
            };
            for (String d : winDirs) {
                if (d != null && new File(d).isDirectory()) dirs.add(d);
            }
        }

        if (currentPath != null && !currentPath.isEmpty()) {
            // Empty segments, such as those from "::" or a trailing separator, are dropped rather
            // than kept as empty entries.
            for (String p : currentPath.split(sep)) {
                if (!p.isEmpty()) dirs.add(p);
            }
        }

        StringBuilder out = new StringBuilder();
        boolean first = true;
        for (String d : dirs) {
            if (!first) out.append(sep);
            first = false;
            out.append(d);
        }
        return out.toString();
    }

    /**
     * Finds the java executable inside a JDK directory, trying the macOS bundle layout first, then
     * bin/java, then bin/java.exe. It returns null when none is a regular file.
     */
    private static File findJavaInDir(File dir) {
        if (IS_MAC && new File(dir, "Contents/Home/bin/java").isFile()) {
            return new File(dir, "Contents/Home/bin/java");
        }
        File binJava = new File(dir, "bin/java");
        if (binJava.isFile()) return binJava;
        File binJavaExe = new File(dir, "bin/java.exe");
        if (binJavaExe.isFile()) return binJavaExe;
        return null;
    }
    
    /**
     * Reads the merged output as UTF-8 and sends each line as its own "message" event. It returns
     * at end of stream or after an exception, and never throws to its caller.
     */
    private void streamProcessOutput(Process process, SseEmitter emitter) {
        try {
            BufferedReader reader = new BufferedReader(
                new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8)
            );
            
            String line;
            // A failed send, for instance once the client has gone, throws here and moves control
            // to the catch block, which drains what remains of the output.
            while ((line = reader.readLine()) != null) {
                emitter.send(SseEmitter.event()
                    .name("message")
                    .data(line));
                
                // Pauses 10 ms after each line, so large outputs take at least 10 ms per line to
                // stream.
                Thread.sleep(10);
            }
            
            reader.close();
            
        } catch (Exception e) {
            if (e instanceof InterruptedException) {
                // Restores the interrupt flag that sleep cleared, so the drain below is skipped
                // and later blocking calls see the interrupt.
                Thread.currentThread().interrupt();
            }
            try {
                emitter.send(SseEmitter.event()
                    .name("error")
                    .data("[ERROR] Failed to read process output: " + e.getMessage()));
            } catch (Exception ex) {
                // The emitter may already be unusable here, so the failure is only logged.
                System.err.println("Failed to send error to emitter: " + ex.getMessage());
            }
            // The output is no longer streamed: read the rest unless interrupted, so that the
            // process is not left blocked on a full pipe, then close it
            try (InputStream output = process.getInputStream()) {
                if (!Thread.currentThread().isInterrupted()) {
                    output.transferTo(OutputStream.nullOutputStream());
                }
            } catch (IOException ex) {
                System.err.println("Failed to drain process output: " + ex.getMessage());
            }
        }
    }
    
    /**
     * Tries to send the message as an "error" event and then ends the stream with the original
     * exception. If sending or completing throws, it retries completeWithError with that newer
     * exception, and it only logs when that also fails.
     */
    private void handleError(Exception exception, SseEmitter emitter) {
        try {
            String errorMessage = "[ERROR] " + exception.getMessage();
            emitter.send(SseEmitter.event()
                .name("error")
                .data(errorMessage));
            
            emitter.completeWithError(exception);
        } catch (Exception e) {
            System.err.println("Failed to send error message: " + e.getMessage());
            try {
                emitter.completeWithError(e);
            } catch (Exception ex) {
                System.err.println("Failed to complete emitter with error: " + ex.getMessage());
            }
        }
    }
}
