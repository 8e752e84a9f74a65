/*
 * Runs three sample syncs in sequence, each copying a source repository's main branch into a
 * QATest folder on the target repository's main branch. The pairs are GitHub to GitLab, Bitbucket
 * to Azure Repos, and GitLab to AWS CodeCommit. Each call clones, commits and pushes
 * independently.
 */
package com.automation.toolmanager.git;

public class MultiPlatformSyncExample {
    
    public static void main(String[] args) {
        // One try block covers all three calls, so an exception in an earlier sync skips the ones
        // after it. The empty target username in the second call has no effect, because
        // getCredentialsProvider sends an empty username for Azure Repos anyway.
        try {
            // Example 1: GitHub to GitLab
            UniversalGitSync.syncRepositoryToFolder(
                "https://github.com/source-org/source-repo.git",
                "https://gitlab.com/target-org/target-repo.git",
                "github-username",
                "github-personal-access-token",
                "gitlab-username",
                "gitlab-personal-access-token",
                UniversalGitSync.GitPlatform.GITHUB,
                UniversalGitSync.GitPlatform.GITLAB,
                "main",
                "main",
                "QATest"
            );
            
            // Example 2: Bitbucket to Azure Repos
            UniversalGitSync.syncRepositoryToFolder(
                "https://bitbucket.org/workspace/repo.git",
                "https://dev.azure.com/org/project/_git/repo",
                "bitbucket-username",
                "bitbucket-app-password",
                "",
                "azure-personal-access-token",
                UniversalGitSync.GitPlatform.BITBUCKET,
                UniversalGitSync.GitPlatform.AZURE_REPOS,
                "main",
                "main",
                "QATest"
            );
            
            // Example 3: GitLab to AWS CodeCommit
            UniversalGitSync.syncRepositoryToFolder(
                "https://gitlab.com/group/project.git",
                "https://git-codecommit.us-east-1.amazonaws.com/v1/repos/repo",
                "gitlab-username",
                "gitlab-token",
                "AWS_ACCESS_KEY_ID",
                "AWS_SECRET_ACCESS_KEY",
                UniversalGitSync.GitPlatform.GITLAB,
                UniversalGitSync.GitPlatform.AWS_CODECOMMIT,
                "main",
                "main",
                "QATest"
            );
            
        } catch (Exception e) {
            // The exception is printed, not rethrown, so main returns normally after a failure.
            e.printStackTrace();
        }
    }
}
