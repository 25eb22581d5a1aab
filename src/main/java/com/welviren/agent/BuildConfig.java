package com.welviren.agent;

/**
 * Compile-time configuration.
 */
public final class BuildConfig {
    /** Backend API base URL. */
    public static final String DEFAULT_API_URL = "https://backend.example/api/v1";

    public static final String BUILD_TYPE = "debug";

    public static final boolean DEBUG = Boolean.parseBoolean("true");

    /** Mirrors the applicationId. */
    public static final String APPLICATION_ID = "com.welviren.agent";
    public static final String VERSION_NAME = "0.6.38+ga8d7bef";
    public static final int VERSION_CODE = 1785960552;
}
