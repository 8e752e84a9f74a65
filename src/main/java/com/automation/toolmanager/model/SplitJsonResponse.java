/*
 * All seven fields are final and set once by the constructor, and there are only getters. The
 * files list, however, is stored as passed, so later changes to that list show through getFiles.
 */
package com.automation.toolmanager.model;

import java.util.List;

/**
 * Response body of the execution endpoints: the outcome, the result of a split
 * (output folder and files, with their counts) and the session to stream.
 */
public class SplitJsonResponse {

    private final boolean success;
    private final String message;
    private final String outputFolder;
    private final List<String> files;
    /**
     * Both counts are taken as given rather than computed, for example from files.size(), so the
     * caller keeps them in step with files.
     */
    private final int fileCount;
    private final int testCaseCount;
    private final String sessionId;

    public SplitJsonResponse(boolean success, String message, String outputFolder, List<String> files,
                             int fileCount, int testCaseCount, String sessionId) {
        this.success = success;
        this.message = message;
        this.outputFolder = outputFolder;
        this.files = files;
        this.fileCount = fileCount;
        this.testCaseCount = testCaseCount;
        this.sessionId = sessionId;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public String getOutputFolder() {
        return outputFolder;
    }

    public List<String> getFiles() {
        return files;
    }

    public int getFileCount() {
        return fileCount;
    }

    public int getTestCaseCount() {
        return testCaseCount;
    }

    public String getSessionId() {
        return sessionId;
    }
}
