/*
 * A mutable bean that carries two sets of repository coordinates, a base framework and a target
 * repository, each as URL, branch and token, plus a project name and a framework type. No setter
 * checks, trims or defaults its value, so any property left unset stays null.
 */
package com.automation.toolmanager.model;

/**
 * Request body of POST /api/json/initializeFramework.
 */
public class InitializeFrameworkRequest {

    private String projectName;
    /**
     * The base-framework triple and the repo triple below have the same shape but are stored
     * separately; nothing here copies one into the other.
     */
    private String baseFrameworkUrl;
    private String baseFrameworkBranch;
    private String baseFrameworkToken;
    private String repoUrl;
    private String repoBranch;
    private String repoToken;
    /**
     * Free-form string; this class enforces no set of allowed values.
     */
    private String frameworkType;

    public String getProjectName() {
        return projectName;
    }

    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }

    public String getBaseFrameworkUrl() {
        return baseFrameworkUrl;
    }

    public void setBaseFrameworkUrl(String baseFrameworkUrl) {
        this.baseFrameworkUrl = baseFrameworkUrl;
    }

    public String getBaseFrameworkBranch() {
        return baseFrameworkBranch;
    }

    public void setBaseFrameworkBranch(String baseFrameworkBranch) {
        this.baseFrameworkBranch = baseFrameworkBranch;
    }

    public String getBaseFrameworkToken() {
        return baseFrameworkToken;
    }

    public void setBaseFrameworkToken(String baseFrameworkToken) {
        this.baseFrameworkToken = baseFrameworkToken;
    }

    public String getRepoUrl() {
        return repoUrl;
    }

    public void setRepoUrl(String repoUrl) {
        this.repoUrl = repoUrl;
    }

    public String getRepoBranch() {
        return repoBranch;
    }

    public void setRepoBranch(String repoBranch) {
        this.repoBranch = repoBranch;
    }

    public String getRepoToken() {
        return repoToken;
    }

    public void setRepoToken(String repoToken) {
        this.repoToken = repoToken;
    }

    public String getFrameworkType() {
        return frameworkType;
    }

    public void setFrameworkType(String frameworkType) {
        this.frameworkType = frameworkType;
    }
}
