/*
 * Starts the Spring Boot application, scanning components from this package down; @EnableAsync
 * turns on Spring's handling of @Async methods.
 */
package com.automation.toolmanager;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.scheduling.annotation.EnableAsync;

/**
 * Entry point for the Tool Manager web application.
 */
@SpringBootApplication
@EnableAsync
public class ToolManagerApplication {

    public static void main(String[] args) {
        SpringApplication.run(ToolManagerApplication.class, args);
    }
}
