package com.automation.toolmanager.service;

import java.io.File;

import com.automation.toolmanager.Constants;

import org.springframework.stereotype.Service;

@Service
public class JsonFileService {

    /** True when the automation path (AUTOMATION_PATH or ~/automation-framework) names an existing folder. */
    public boolean isAutomationPathValid() {
        String path = Constants.resolveAutomationPath();
        return path != null && new File(path).isDirectory();
    }
}
