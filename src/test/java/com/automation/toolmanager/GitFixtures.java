package com.automation.toolmanager;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/** Local bare repositories for the tests: git remotes given as plain paths. */
public final class GitFixtures {

    private GitFixtures() {
    }

    /** A bare repository whose main branch holds one commit of the given files (path, content, path, content…). */
    public static String bareRepo(Path parent, String name, String... pathsAndContents) throws Exception {
        // Bare repo and work clone sit side by side under parent, so one name can be used only
        // once per parent: a second clone into the existing work folder fails.
        Path bare = parent.resolve(name + ".git");
        Path work = parent.resolve(name + "-work");
        // "-b main" sets the bare repo's default branch, so the clone checks out main and the push
        // below lands where files(repo, "main") reads.
        git(parent, "init", "-q", "--bare", "-b", "main", bare.toString());
        git(parent, "clone", "-q", bare.toString(), work.toString());
        // Arguments come in path/content pairs; an odd count throws ArrayIndexOutOfBoundsException
        // at i + 1.
        for (int i = 0; i < pathsAndContents.length; i += 2) {
            Path file = work.resolve(pathsAndContents[i]);
            Files.createDirectories(file.getParent());
            Files.writeString(file, pathsAndContents[i + 1]);
        }
        git(work, "add", "-A");
        git(work, "commit", "-q", "-m", "init " + name);
        git(work, "push", "-q", "origin", "HEAD:main");
        return bare.toString();
    }

    /** Files of a branch of a repository (bare or not). */
    public static String files(String repo, String branch) throws Exception {
        return git(Path.of(repo), "ls-tree", "-r", "--name-only", branch);
    }

    /** Runs git in dir; its output, or an exception when it fails. */
    public static String git(Path dir, String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of("git"));
        command.addAll(List.of(args));
        // Stderr is merged into stdout so the exception carries git's own message. The output is
        // read fully before waitFor, so a long output cannot fill the pipe and stall the process.
        Process process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (process.waitFor() != 0) {
            throw new IllegalStateException(command + " failed: " + output);
        }
        return output;
    }
}
