package io.teldano.hq_core;

public final class BuildConfig {

    public static final String HQM_LOGIN = "YOUR_HQM_LOGIN";
    public static final String HQM_PWD = "YOUR_HQM_PASSWORD";

    public static final boolean DEBUG = false;

    public static final String SP_NAME = "sw_sdk";

    public static final String LIBRARY_PACKAGE_NAME = "io.teldano.hq_core";

    public static final Integer SCHEME_VERSION = 18;

    public static final String BUILD_TYPE = "release";

    public static final String VERSION_NAME = "2.1.3";

    public static final int VERSION_CODE = 1;

}
