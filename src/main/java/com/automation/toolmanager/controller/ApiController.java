/*
 * Gives callers a static way to reach the pending-run map and defines the entry type stored in it,
 * which pairs a SaveJsonRequest with a session id set from outside.
 */
package com.automation.toolmanager.controller;

import java.util.Map;

import com.automation.toolmanager.model.SaveJsonRequest;

/**
 * Queue of API-automation runs waiting for their stream; the queue is JsonFileController's map.
 */
public class ApiController {

    /**
     * Only delegates, so any locking or lifetime rules for the map are those of
     * JsonFileController.
     */
    public static Map<String, ApiExecutionRequest> getApiPendingRequests() {
        return JsonFileController.getApiPendingRequests();
    }

    public static class ApiExecutionRequest {

        private SaveJsonRequest saveJsonRequest;
        private String sessionId;

        public SaveJsonRequest getSaveJsonRequest() {
            return saveJsonRequest;
        }

        public void setSaveJsonRequest(SaveJsonRequest saveJsonRequest) {
            this.saveJsonRequest = saveJsonRequest;
        }

        public void setSessionId(String sessionId) {
            this.sessionId = sessionId;
        }
    }
}
