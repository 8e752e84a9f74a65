package com.automation.toolmanager.config;

import java.nio.file.Path;
import java.nio.file.Paths;

import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.config.annotation.ResourceHandlerRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

import com.automation.toolmanager.Constants;

/**
 * Registers the /api/file/** endpoint to serve a local file from disk by its absolute path,
 * when it lies inside the automation path.
 */
@Configuration
public class WebConfig implements WebMvcConfigurer {

    @Override
    public void addResourceHandlers(ResourceHandlerRegistry registry) {
        String automationPath = Constants.resolveAutomationPath();
        // With no resolvable automation path, no /api/file handler is registered at all.
        if (automationPath == null) return;
        Path folder = Paths.get(automationPath).toAbsolutePath().normalize();
        registry.addResourceHandler("/api/file" + folder.toUri().getPath().replaceFirst("/*$", "/") + "**")
                .addResourceLocations(folder.toUri().toString().replaceFirst("/*$", "/"));
    }
}
