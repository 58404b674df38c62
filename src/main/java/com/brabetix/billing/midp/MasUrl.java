/*
 * Holds public static settings for trial and billing checks: a permit-run URL, base billing URLs,
 * retry counts, OTA notification names, an expiry date, client-timed trial texts and a launch
 * limit with its expiry message. None of the fields are final, so any class can reassign them at
 * run time. Most default to null or -1.
 */
package com.brabetix.billing.midp;

/**
 * MAS URL constants
 */

public class MasUrl {

	//Brabetix Trial URLs
    public static String MAS_PERMITRUN_URL = "http://mbox.monternet.com/4g/w?d=Nokia3108&url=http%3A%2F%2Ff%2FMasCmd%3Fc%3DPermitRun%26key%3DYOUR_APP_KEY";

    // Base Billing URLs
    public static String MAS_PACKET_BASE_BILLING_URL = null;
    public static String MAS_SUBSCRIPTION_BASE_BILLING_URL = null;
    public static String MAS_PRELOAD_APP_BASE_BILLING_URL = null;
    public static String MAS_OVERSTEP_DOWNLOAD_BY_TIMES_BILLING_URL = null;

	// Preload Application
    public static int MAS_PRELOAD_APP_TRY_TIMES = -1;

    /**
     * Starts at -1, the same default as MAS_PRELOAD_APP_TRY_TIMES.
     */
    public static int MAS_OVERSTEP_DOWNLOAD_BY_TIMES_TRY_TIMES = -1;

	// OTA Notification
    public static String OTA_NOTIFICATION_RECORD_STORE = null;
    public static String OTA_NOTIFICATION_URL = null;

	// Expires On Date
    public static long MAS_EXPIRATION_DATE = -1l;

	// Client-Timed Trial Enforcement Section
    public static String DEFAULT_CLIENT_TIMED_RESPONSE_MESSAGE = null;
    public static String MAS_CLIENT_TIMED_EXPIRATION_URL = null;
    public static String CLIENT_TIMED_DECLINE_BUTTON_LABEL = null;
    public static String CLIENT_TIMED_PURCHASE_BUTTON_LABEL = null;

    // Expires On Launches
    public static int   MAS_EXPIRATION_LAUNCHES = 1;
    /**
     * Not final, so other code can replace this text at run time.
     */
    public static String DISPLAY_MESSAGE = "This trial application has expired. Please download the full version";

}
