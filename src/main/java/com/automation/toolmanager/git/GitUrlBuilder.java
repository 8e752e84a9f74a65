/*
 * Builds an HTTPS clone URL from a platform, an organization and a repository name, using one
 * fixed URL pattern for each GitPlatform value.
 */
package com.automation.toolmanager.git;

public class GitUrlBuilder {
    
    public static String buildRepoUrl(UniversalGitSync.GitPlatform platform, String organization, String repository, 
                                     String... additionalParams) {
        // A null platform throws NullPointerException at this switch rather than reaching the
        // default case.
        switch (platform) {
            case GITHUB:
                return String.format("https://github.com/%s/%s.git", organization, repository);
            case GITLAB:
                return String.format("https://gitlab.com/%s/%s.git", organization, repository);
            case BITBUCKET:
                return String.format("https://bitbucket.org/%s/%s.git", organization, repository);
            case AZURE_REPOS:
                // The first extra argument is the Azure project; without it the organization name
                // is used as the project, so it appears twice in the path.
                String project = additionalParams.length > 0 ? additionalParams[0] : organization;
                return String.format("https://dev.azure.com/%s/%s/_git/%s", 
                    organization, project, repository);
            case AWS_CODECOMMIT:
                // The first extra argument is the region, defaulting to us-east-1; the
                // organization is not part of this URL.
                String region = additionalParams.length > 0 ? additionalParams[0] : "us-east-1";
                return String.format("https://git-codecommit.%s.amazonaws.com/v1/repos/%s", 
                    region, repository);
            default:
                // All five current GitPlatform values have a case, so this is reached only if a
                // new constant is added without one.
                throw new IllegalArgumentException("Unsupported platform: " + platform);
        }
    }
}
