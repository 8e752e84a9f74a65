/*
 * Holds application-wide string constants and one runtime lookup of the automation folder. The
 * test paths and class names are built from PACKAGE_BASE when the class initializes, so changing
 * PACKAGE_BASE moves all of them together. resolveAutomationPath checks an environment variable
 * first and then a default folder under the user's home directory.
 */
package com.automation.toolmanager;

import java.io.File;

/**
 * Centralized constants for the entire application.
 */
public final class Constants {

    /**
     * The private constructor prevents instances; every member is static.
     */
    private Constants() {
    }

    // branding
    public static final String                SUITE_NAME       = "Automation Suite";
    public static final String                BRAND            = "automation";
    public static final String                PACKAGE_BASE     = "com.automation";

    // test paths — derived from package name
    public static final String                API_TESTS_PACKAGE = PACKAGE_BASE + ".apitests.tests";
    /**
     * Dots become slashes, giving "src/test/java/com/automation/apitests/tests".
     */
    public static final String                API_TESTS_PATH    = "src/test/java/"
                                                                    + API_TESTS_PACKAGE.replace('.', '/');
    /**
     * The leading dot of ".apitests.utils" also becomes a slash, so no separator is added:
     * "src/main/java/com/automation/apitests/utils".
     */
    public static final String                API_UTILS_PATH    = "src/main/java/"
                                                                    + PACKAGE_BASE.replace('.', '/')
                                                                    + ".apitests.utils".replace('.', '/');

    // test class names
    public static final String                API_MAIN_TEST_CLASS = API_TESTS_PACKAGE + ".ApiMainTest";
    public static final String                TESTS_MAIN_TEST_CLASS = PACKAGE_BASE + ".tests.MainTest";
    public static final String                MOBILE_MAIN_TEST_CLASS = PACKAGE_BASE + ".mobile.MobileMainTest";

    // helper classes
    public static final String                ANNOTATION_TRANSFORMER_CLASS = PACKAGE_BASE + ".listeners.AnnotationTransformer";

    // environment
    public static final String                NPM_FRAMEWORK_PACKAGE     = "@pwauto/automation-framework-pw-test";
    public static final String                NPM_GITLAB_REGISTRY       = "https://git.vendor.example/api/v4/projects/77/packages/npm/";
    public static final String                DEVICES_JSON              = "devices.json";

    // Resolved at runtime from AUTOMATION_PATH env var or ~/automation-framework; null if neither is available
    public static String resolveAutomationPath() {
        String p = System.getenv("AUTOMATION_PATH");
        // An empty value counts as unset and falls through to the home-directory default.
        if (p != null && !p.isEmpty())
            return p;
        String def = new File(System.getProperty("user.home"), "automation-framework").getPath();
        // exists() is also true for a plain file, so the path is not checked to be a directory.
        if (new File(def).exists())
            return def;
        // Callers must handle null; WebConfig registers no file handler in that case.
        return null;
    }

}
