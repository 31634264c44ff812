package com.galsario.request;

public final class BuildConfig {
	public static final String APPLICATION_ID = "com.galsario.fulong";
	public static final String BUILD_TYPE = "release";
	public static final String FLAVOR = "";
	public static final int VERSION_CODE = 77441;
	public static final String VERSION_NAME = "3.0";
	public static final boolean DEBUG = false;
}
