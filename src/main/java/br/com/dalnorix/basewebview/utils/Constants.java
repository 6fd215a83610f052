/*
 * Shared string keys, including the preference key the web client reads the device token from; the
 * private constructor blocks instantiation.
 */
package br.com.dalnorix.basewebview.utils;

/**
 * List of preferences and constants
 */
public class Constants {

    public static final String FIREBASE_TOKEN = "FIREBASE_TOKEN";

    public static final String NOTIFICATION = "notification";

    public static final String DATA_NOTIFICATION = "data_notification";

    public static final String URL_NOTIFICATION = "url";

    private Constants() {
    }

}
