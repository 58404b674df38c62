/*
 * Counts a MIDlet's launches and blocks it once a fixed number is reached. expirationOnLaunches
 * reads the count from record 1 of the trial_launches store into the static field launches. At or
 * past MasUrl.MAS_EXPIRATION_LAUNCHES, it puts up the exit-only alert. setIsCheckedExpiration
 * writes launches plus one back, so it must run after expirationOnLaunches in the same run, or it
 * stores 1.
 */
package com.brabetix.billing.midp;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Trial that expires after MasUrl.MAS_EXPIRATION_LAUNCHES launches, counted in a record store
 * of its own.
 */
public class TrialOnLaunches {
    private static final String LAUNCH_STORE = "trial_launches";

    private static int launches;

    /**
     * Reads how many launches have passed the check. Once MAS_EXPIRATION_LAUNCHES have, shows
     * DISPLAY_MESSAGE in an alert whose only way out is its exit command, which ends the MIDlet,
     * and returns true.
     */
    public static boolean expirationOnLaunches(final MIDlet midlet) {
        launches = 0;
        try {
            RecordStore store = RecordStore.openRecordStore(LAUNCH_STORE, true);
            if (store.getNumRecords() > 0) {
                // The count lives in byte 0 of record 1 as a signed byte, hence the cap of 127
                // when it is written.
                launches = store.getRecord(1)[0];
            }
            store.closeRecordStore();
        } catch (Exception e) {
            // Any failure opening or reading the store counts as expired, so the alert shows.
            launches = MasUrl.MAS_EXPIRATION_LAUNCHES;
        }
        if (launches < MasUrl.MAS_EXPIRATION_LAUNCHES) {
            return false;
        }
        Alert alert = new Alert(null, MasUrl.DISPLAY_MESSAGE, null, AlertType.INFO);
        alert.setTimeout(Alert.FOREVER);
        alert.addCommand(new Command("Exit", Command.EXIT, 1));
        // Once a listener is set, taking Exit is the only way off the alert.
        alert.setCommandListener(new CommandListener() {
            public void commandAction(Command command, Displayable displayable) {
                midlet.notifyDestroyed();
            }
        });
        Display.getDisplay(midlet).setCurrent(alert);
        return true;
    }

    // Counts this launch, now that it has passed the check.
    public static void setIsCheckedExpiration() {
        try {
            RecordStore store = RecordStore.openRecordStore(LAUNCH_STORE, true);
            // 127 is the largest positive byte: a stored 4 becomes 5, and a stored 127 stays 127.
            byte[] count = {(byte) Math.min(launches + 1, 127)};
            if (store.getNumRecords() > 0) {
                store.setRecord(1, count, 0, 1);
            } else {
                // On an empty store, addRecord makes this record 1.
                store.addRecord(count, 0, 1);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }
}
