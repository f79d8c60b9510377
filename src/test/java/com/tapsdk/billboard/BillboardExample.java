package com.tapsdk.billboard;

import static com.tapsdk.billboard.TapBillboardImplTest.*;

import android.app.Activity;

import com.tapsdk.billboard.ui.TapBillboardDialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stub.BillboardServer;

/**
 * The example: plays the app against the billboard server stand-in and prints each result.
 * Kept out of the test run by its name.
 */
@RunWith(RobolectricTestRunner.class)
public class BillboardExample {
    @Test
    public void run() throws Exception {
        BillboardServer server = new BillboardServer(CLIENT_ID, TOKEN);
        server.announcements.put("Summer event", LINK);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TapBillboardImpl billboard = new TapBillboardImpl();

        init(billboard, server, 0, TOKEN);
        System.out.println("init: billboard server at " + server.url());
        billboard.registerCustomLinkListener(url -> System.out.println("custom link: " + url));
        System.out.println("red dot: " + await(billboard.getBadgeDetails()).showRedDot);
        System.out.println("openPanel: " + openPanel(billboard, activity));
        TapBillboardDialogFragment panel = panel(activity);

        callPage(panel, "openCustomUrl", LINK);
        callPage(panel, "allRead");
        close(panel);
        waitFor(() -> server.closeEvents.size() == 1 && !server.readDevices.isEmpty());
        System.out.println("closed: close event " + server.closeEvents.get(0).get("type")
                + ", reading record from " + server.readDevices);
        System.out.println("red dot: " + await(billboard.getBadgeDetails()).showRedDot);
        server.stop();
    }
}
