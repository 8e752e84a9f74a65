package com.automation.toolmanager.service;

import org.springframework.stereotype.Service;

/**
 * Registry bean of the SSE streams, injected into JsonFileController; nothing calls a member of it yet.
 */
@Service
public class SseEmitterRegistry {
}
