package com.cyrara.sdk;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.cyrara.sdk";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 9;
  public static final String VERSION_NAME = "2.0.7";
  public static final String API_BEACON_URL = "http://api.service.example/";
  public static final String RABBIT_MQ_URL = "amqp://broker.example:5672/vhost.example";
}
