/*
 * Bundles what a queued run needs when its stream is opened: a command string, a type tag, a file
 * name, a working directory and the SaveJsonRequest it came from. The request is stored by
 * reference, not copied.
 */
package com.automation.toolmanager.model;

/**
 * A queued execution, waiting for its stream to be opened.
 */
public class ScriptRequest {

    private String command;
    /**
     * Free-form tag; this class enforces no allowed values.
     */
    private String type;
    private String fileName;
    private SaveJsonRequest saveJsonRequest;
    /**
     * A path as a string; nothing here checks that it exists or is a folder.
     */
    private String workingDirectory;

    public String getCommand() {
        return command;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public SaveJsonRequest getSaveJsonRequest() {
        return saveJsonRequest;
    }

    public void setSaveJsonRequest(SaveJsonRequest saveJsonRequest) {
        this.saveJsonRequest = saveJsonRequest;
    }

    public String getWorkingDirectory() {
        return workingDirectory;
    }

    public void setWorkingDirectory(String workingDirectory) {
        this.workingDirectory = workingDirectory;
    }
}
