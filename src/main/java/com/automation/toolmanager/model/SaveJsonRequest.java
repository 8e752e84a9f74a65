/*
 * A mutable bean with thirteen string properties, each with a getter and a setter. Every field
 * starts null, and no setter checks, trims or converts its value, so an endpoint that needs a
 * field must test it itself. Instances are kept by reference in ScriptRequest and in
 * ApiController.ApiExecutionRequest. A change made to a request after it is queued is therefore
 * visible to the queued entry.
 */
package com.automation.toolmanager.model;

/**
 * Request body of the execution endpoints (executeLocal, executeInJenkinsWithConsole);
 * the repository and Jenkins fields are what a Jenkins run needs.
 */
public class SaveJsonRequest {

    private String fileName;
    /**
     * frameworkType and framework are independent properties: setting one leaves the other as it
     * was.
     */
    private String frameworkType;
    private String framework;
    private String className;
    /**
     * Stored as given; any string, or null, is accepted, and choosing a mode from it is up to the
     * caller.
     */
    private String executionMode;
    private String projectName;
    private String repoUrl;
    private String repoBranch;
    private String repoToken;
    private String environment;
    /**
     * Kept as an opaque string; no format is parsed or validated here.
     */
    private String schedule;
    private String jenkinsUrl;
    /**
     * Held like repoToken, as plain text with no encoding or masking in this class.
     */
    private String jenkinsToken;

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFrameworkType() {
        return frameworkType;
    }

    public void setFrameworkType(String frameworkType) {
        this.frameworkType = frameworkType;
    }

    public String getFramework() {
        return framework;
    }

    public void setFramework(String framework) {
        this.framework = framework;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getExecutionMode() {
        return executionMode;
    }

    public void setExecutionMode(String executionMode) {
        this.executionMode = executionMode;
    }

    public String getProjectName() {
        return projectName;
    }

    public void setProjectName(String projectName) {
        this.projectName = projectName;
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

    public String getEnvironment() {
        return environment;
    }

    public void setEnvironment(String environment) {
        this.environment = environment;
    }

    public String getSchedule() {
        return schedule;
    }

    public void setSchedule(String schedule) {
        this.schedule = schedule;
    }

    public String getJenkinsUrl() {
        return jenkinsUrl;
    }

    public void setJenkinsUrl(String jenkinsUrl) {
        this.jenkinsUrl = jenkinsUrl;
    }

    public String getJenkinsToken() {
        return jenkinsToken;
    }

    public void setJenkinsToken(String jenkinsToken) {
        this.jenkinsToken = jenkinsToken;
    }
}
