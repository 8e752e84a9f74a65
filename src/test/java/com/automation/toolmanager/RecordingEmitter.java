package com.automation.toolmanager;

import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

/** An SseEmitter that keeps the text of the events sent to it ("event:…" and "data:…" lines). */
public class RecordingEmitter extends SseEmitter {

    private final StringBuilder events = new StringBuilder();

    /**
     * Nothing reaches a client: every built part is appended in order, so assertions read the SSE
     * wire text.
     */
    @Override
    public synchronized void send(SseEventBuilder builder) {
        builder.build().forEach(part -> events.append(part.getData()));
    }

    public synchronized String text() {
        return events.toString();
    }
}
