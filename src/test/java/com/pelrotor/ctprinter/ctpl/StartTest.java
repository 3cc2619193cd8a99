/*
 * Checks init in the main process and beside another process of the app. In the main process, init
 * creates the main and BLE handlers, starts the BLE thread and registers broadcast receivers.
 * While a process named after the package plus :remote is running, init returns false and sets up
 * none of these.
 */
package com.pelrotor.ctprinter.ctpl;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.pelrotor.ctprinter.stubs.ProcessStandIn;

import org.junit.Test;

/** Starting the SDK. */
public class StartTest extends HostTestBase {

    @Test
    public void initInTheMainProcessRegistersAndStartsTheQueues() {
        init();
        Connector connector = Connector.getInstance();
        assertTrue(connector.mainHandler != null && connector.bleHandler != null);
        assertTrue(connector.bleThread.getLooper().getThread().isAlive());
        assertFalse(shadowOf(app).getRegisteredReceivers().isEmpty());
    }

    @Test
    public void initInAnotherProcessAnswersFalseAndRegistersNothing() throws Exception {
        Process remote = ProcessStandIn.start(app.getPackageName() + ":remote");
        try {
            assertFalse(ctpl.init(app, callback));
        } finally {
            // destroy is in finally, so the extra process is ended even when the assert fails.
            remote.destroy();
        }
        assertTrue(shadowOf(app).getRegisteredReceivers().isEmpty());
        assertTrue(Connector.getInstance().mainHandler == null);
    }
}
