/*
 * Copies the working tree of one Git branch into a subfolder of another repository's branch and
 * pushes the result as one commit, using JGit over HTTPS with username and token credentials.
 * syncRepositoryToFolder clones the target into a fresh temporary directory and checks out or
 * creates the target branch with the help of branchExists. It then clones the source at the
 * requested branch into a second temporary directory. copyDirectory copies the source tree,
 * without its .git folder, into the target folder, and the result is staged, committed and pushed;
 * requirePushed turns any rejected ref update into an IOException. Both Git handles are closed and
 * both temporary directories are deleted on success and on failure.
 */
package com.automation.toolmanager.git;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import org.eclipse.jgit.api.CreateBranchCommand;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.ListBranchCommand;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.transport.CredentialsProvider;
import org.eclipse.jgit.transport.PushResult;
import org.eclipse.jgit.transport.RefSpec;
import org.eclipse.jgit.transport.RemoteRefUpdate;
import org.eclipse.jgit.transport.UsernamePasswordCredentialsProvider;

public class UniversalGitSync {
    
    /**
     * Selects the credential style in getCredentialsProvider and the URL pattern in GitUrlBuilder.
     */
    public enum GitPlatform {
        GITHUB,
        GITLAB,
        BITBUCKET,
        AZURE_REPOS,
        AWS_CODECOMMIT
    }
    
    public static void syncRepositoryToFolder(
            String sourceRepoUrl,
            String targetRepoUrl,
            String sourceUsername,
            String sourceToken,
            String targetUsername,
            String targetToken,
            GitPlatform sourcePlatform,
            GitPlatform targetPlatform,
            String sourceBranch,
            String targetBranch,
            String targetFolderName) throws Exception {
        
        // createTempFile reserves a unique name, and deleting it and then calling mkdirs turns
        // that name into an empty directory.
        File targetTempDir = File.createTempFile("target-repo", "");
        targetTempDir.delete();
        targetTempDir.mkdirs();
        
        File sourceTempDir = File.createTempFile("source-repo", "");
        sourceTempDir.delete();
        sourceTempDir.mkdirs();
        
        Git targetGit = null;
        Git sourceGit = null;
        try {
            // Clone target repository
            CredentialsProvider targetCredentials = getCredentialsProvider(
                targetPlatform, targetUsername, targetToken);
            
            System.out.println("Cloning target repository...");
            // No branch is set, so the clone checks out the remote's default branch, and the rest
            // of the method starts from there.
            targetGit = Git.cloneRepository()
                    .setURI(targetRepoUrl)
                    .setDirectory(targetTempDir)
                    .setCredentialsProvider(targetCredentials)
                    .call();
            
            // Check if target branch exists, if not create it
            boolean targetBranchExists = branchExists(targetGit, targetBranch);
            // If branchExists found the branch only on the remote, it has already created and
            // checked out a tracking branch, so this checkout only confirms it.
            if (targetBranchExists) {
                System.out.println("Checking out existing branch: " + targetBranch);
                targetGit.checkout()
                        .setName(targetBranch)
                        .call();
            } else {
                System.out.println("Creating new branch: " + targetBranch);
                // The new branch starts at the commit currently checked out, which is the default
                // branch, so it keeps all of that branch's files.
                targetGit.checkout()
                        .setCreateBranch(true)
                        .setName(targetBranch)
                        .call();
            }
            
            // Clone source repository on specific branch
            System.out.println("Cloning source repository on branch: " + sourceBranch);
            CredentialsProvider sourceCredentials = getCredentialsProvider(
                sourcePlatform, sourceUsername, sourceToken);
            
            // setBranch makes the clone check out sourceBranch; if that branch does not exist on
            // the source, the clone fails and the catch below rethrows.
            sourceGit = Git.cloneRepository()
                    .setURI(sourceRepoUrl)
                    .setDirectory(sourceTempDir)
                    .setBranch(sourceBranch)
                    .setCredentialsProvider(sourceCredentials)
                    .call();
            
            // Create target folder in target repo
            File targetFolder = new File(targetTempDir, targetFolderName);
            if (!targetFolder.exists()) {
                // mkdirs also creates parent folders, so a name such as "a/b" produces a nested
                // path.
                targetFolder.mkdirs();
            }
            
            // Copy all files from source to target folder
            System.out.println("Copying files to folder: " + targetFolderName);
            // Files are copied into the folder but never removed, so a file already in the folder
            // that is absent from the source stays in the commit.
            copyDirectory(
                sourceTempDir.toPath(), 
                targetFolder.toPath(),
                ".git"
            );
            
            // Add, commit, and push in target repository
            System.out.println("Committing changes...");
            // The pattern "." stages everything new or changed under the working tree, including
            // the copied folder.
            targetGit.add().addFilepattern(".").call();
            targetGit.commit()
                    .setMessage("Synced from " + sourceBranch + " to " + targetBranch + "/" + targetFolderName)
                    .call();
            
            System.out.println("Pushing to target repository...");
            
            // A newly created branch is pushed with an explicit refspec; for targetBranch "dev" it
            // is "dev:refs/heads/dev".
            if (!targetBranchExists) {
                System.out.println("Pushing new branch with upstream...");
                Iterable<PushResult> results = targetGit.push()
                    .setRemote("origin")
                    .setRefSpecs(new RefSpec(targetBranch + ":refs/heads/" + targetBranch))
                    .setCredentialsProvider(targetCredentials)
                    .call();
                
                for (PushResult result : results) {
                    System.out.println("Push Result: " + result.getMessages());
                    result.getRemoteUpdates().forEach(update -> 
                        System.out.println("  Remote Update: " + 
                            update.getRemoteName() + " - Status: " + update.getStatus())
                    );
                    // The check runs after the statuses are printed, so a rejection still shows
                    // its status before the IOException is thrown.
                    requirePushed(result);
                }
                
                System.out.println("✓ Created and pushed new branch: " + targetBranch);
            } else {
                // No refspec is given, so the refs that get pushed depend on JGit's push defaults
                // and the repository's configuration.
                Iterable<PushResult> results = targetGit.push()
                    .setRemote("origin")
                    .setCredentialsProvider(targetCredentials)
                    .call();
                
                for (PushResult result : results) {
                    System.out.println("Push Result: " + result.getMessages());
                    result.getRemoteUpdates().forEach(update -> 
                        System.out.println("  Remote Update: " + 
                            update.getRemoteName() + " - Status: " + update.getStatus())
                    );
                    requirePushed(result);
                }
                
                System.out.println("✓ Pushed to existing branch: " + targetBranch);
            }
            
            System.out.println("✓ Successfully synced to " + targetBranch + "/" + targetFolderName);
            
        } catch (Exception e) {
            System.err.println("Error during sync: " + e.getMessage());
            e.printStackTrace();
            // The exception is rethrown after logging, so the caller sees the failure; the finally
            // block still cleans up first.
            throw e;
        } finally {
            // The handles are closed before the directories are deleted, which releases the
            // repository files JGit holds open.
            if (sourceGit != null) sourceGit.close();
            if (targetGit != null) targetGit.close();
            // Cleanup
            deleteDirectory(targetTempDir);
            deleteDirectory(sourceTempDir);
        }
    }
    
    /** Fails unless every ref of the push was updated (or already up to date) on the remote. */
    private static void requirePushed(PushResult result) throws IOException {
        for (RemoteRefUpdate update : result.getRemoteUpdates()) {
            // UP_TO_DATE is accepted because nothing needed to change; any other status, such as
            // REJECTED_NONFASTFORWARD, throws.
            if (update.getStatus() != RemoteRefUpdate.Status.OK
                    && update.getStatus() != RemoteRefUpdate.Status.UP_TO_DATE) {
                throw new IOException("Push rejected: " + update.getRemoteName() + " - Status: "
                        + update.getStatus() + (update.getMessage() != null ? " (" + update.getMessage() + ")" : ""));
            }
        }
    }
    
    /**
     * A fresh clone has only its default branch locally, so other branches usually match only in
     * the remote listing. When a match is found there, this method creates and checks out a local
     * tracking branch as a side effect. If that checkout throws, it returns false and the caller
     * creates a new branch with that name instead.
     */
    private static boolean branchExists(Git git, String branchName) throws GitAPIException {
        List<Ref> localBranches = git.branchList().call();
        for (Ref ref : localBranches) {
            if (ref.getName().equals("refs/heads/" + branchName)) {
                return true;
            }
        }
        
        List<Ref> remoteBranches = git.branchList()
            .setListMode(ListBranchCommand.ListMode.REMOTE)
            .call();
        for (Ref ref : remoteBranches) {
            String remoteBranchName = ref.getName();
            // Only the remote named origin is checked, and names are compared as full refs, such
            // as "refs/remotes/origin/dev".
            if (remoteBranchName.equals("refs/remotes/origin/" + branchName)) {
                try {
                    git.checkout()
                        .setCreateBranch(true)
                        .setName(branchName)
                        .setUpstreamMode(CreateBranchCommand.SetupUpstreamMode.TRACK)
                        .setStartPoint("origin/" + branchName)
                        .call();
                    return true;
                } catch (Exception e) {
                    return false;
                }
            }
        }
        return false;
    }
    
    private static void copyDirectory(Path source, Path target, String... excludeFolders) 
            throws IOException {
        final Set<String> excludeSet = new HashSet<>(Arrays.asList(excludeFolders));
        
        // Files.walk visits each directory before its entries, so a folder is created before any
        // file is copied into it.
        try (Stream<Path> walk = Files.walk(source)) {
            walk.forEach(sourcePath -> {
                try {
                    // For the source root itself this is an empty path, which maps onto target,
                    // and target already exists.
                    Path relativePath = source.relativize(sourcePath);
                
                    // Skip excluded folders (matched by path element, not by name prefix)
                    boolean shouldExclude = false;
                    for (String exclude : excludeSet) {
                        // Path.startsWith compares whole elements, so ".git/config" is excluded
                        // but ".gitignore" is kept; a ".git" below the top level, such as
                        // "sub/.git", does not match.
                        if (relativePath.startsWith(exclude)) {
                            shouldExclude = true;
                            break;
                        }
                    }
                
                    if (!shouldExclude) {
                        Path targetPath = target.resolve(relativePath);
                        // Symbolic links are copied as links, never followed
                        if (Files.isDirectory(sourcePath, LinkOption.NOFOLLOW_LINKS)) {
                            if (!Files.exists(targetPath)) {
                                Files.createDirectories(targetPath);
                            }
                        } else {
                            // REPLACE_EXISTING overwrites a file of the same name already in the
                            // target folder with the source version.
                            Files.copy(sourcePath, targetPath, StandardCopyOption.REPLACE_EXISTING,
                                    LinkOption.NOFOLLOW_LINKS);
                        }
                    }
                } catch (IOException e) {
                    // The lambda cannot throw the checked IOException, so it is wrapped; the
                    // unchecked exception escapes forEach and stops the copy partway, keeping the
                    // files already copied.
                    throw new RuntimeException("Failed to copy: " + sourcePath, e);
                }
            });
        }
    }
    
    private static CredentialsProvider getCredentialsProvider(
            GitPlatform platform, String username, String token) {
        switch (platform) {
            case GITHUB:
            case GITLAB:
            case BITBUCKET:
                return new UsernamePasswordCredentialsProvider(username, token);
            
            case AZURE_REPOS:
                // Azure Repos is given an empty username, and the username argument is ignored;
                // every other platform gets both the username and the token as passed.
                return new UsernamePasswordCredentialsProvider("", token);
            
            case AWS_CODECOMMIT:
                return new UsernamePasswordCredentialsProvider(username, token);
            
            default:
                return new UsernamePasswordCredentialsProvider(username, token);
        }
    }
    
    /**
     * Recursion stops at symbolic links, which are deleted as links, so the folders they point to
     * are left untouched; a failed delete is ignored.
     */
    private static void deleteDirectory(File dir) {
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory() && !Files.isSymbolicLink(file.toPath())) {
                    deleteDirectory(file);
                } else {
                    file.delete();
                }
            }
        }
        // The directory is removed last, once its contents have been deleted.
        dir.delete();
    }
    
    public static void main(String[] args) {
        try {
            // Sample run that copies GitHub's main branch into the QATest folder of the GitLab
            // "dev" branch; a failure is printed, not rethrown.
            syncRepositoryToFolder(
                "https://github.com/user/source-repo.git",
                "https://gitlab.com/user/target-repo.git",
                "github-user",
                "ghp_xxxxx",
                "gitlab-user",
                "glpat_xxxxx",
                GitPlatform.GITHUB,
                GitPlatform.GITLAB,
                "main",
                "dev",
                "QATest"
            );
        } catch (Exception e) {
            System.err.println("Sync failed!");
            e.printStackTrace();
        }
    }
}
