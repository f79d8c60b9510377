package com.tapsdk.billboard;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;

import com.tapsdk.billboard.entities.BadgeDetails;
import com.tapsdk.billboard.exceptions.TapBillboardException;
import com.tapsdk.billboard.ui.TapBillboardDialogFragment;
import com.tds.common.entities.TapConfig;
import com.tds.common.net.Skynet;
import com.tds.common.net.TdsApiClient;
import com.tds.common.net.TdsHttp;
import com.tds.common.net.exception.ServerException;
import com.tds.common.net.util.HostReplaceUtil;
import com.tds.common.reactor.Observable;
import com.tds.common.utils.GUIDHelper;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stub.BillboardServer;

@RunWith(RobolectricTestRunner.class)
public class TapBillboardImplTest {
    static final String CLIENT_ID = "abcdefghij";
    static final String TOKEN = "client-token";
    static final String LINK = "game://event/summer";

    private final TapBillboardImpl billboard = new TapBillboardImpl();
    private BillboardServer server;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        server = new BillboardServer(CLIENT_ID, TOKEN);
        server.announcements.put("Summer event", LINK);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void initKeepsServerUrlInRegion0AndRegistersTheApiClientAtTheReplacedHost() {
        TapConfig config = init(billboard, server, 0, TOKEN);
        assertEquals(server.url(), config.tapBillboardConfig.serverUrl);
        waitFor(() -> server.pageRequests.get() == 1);
        String page = await(Skynet.getInstance().getTdsApiClient("TapBillboardSDK")
                .getAsync("/webapp/" + CLIENT_ID, Collections.emptyMap(), Collections.emptyMap()));
        assertTrue(page, page.contains("Summer event"));
    }

    @Test
    public void initSetsTheRegionalServerUrlOutsideRegion0() {
        String regional = "https://abcdefgh.billboard.ap-sg.tapapis.com";
        HostReplaceUtil.getInstance().setReplacedHost(regional, server.url());
        assertEquals(regional, init(billboard, server, 1, TOKEN).tapBillboardConfig.serverUrl);
    }

    @Test
    public void badgeAnswersTheServersRedDotAndComesFromTheCacheInsideFiveMinutes() {
        init(billboard, server, 0, TOKEN);
        BadgeDetails badge = await(billboard.getBadgeDetails());
        assertEquals(1, badge.showRedDot);
        assertEquals(server.url() + "/close.png", badge.closeButtonImg);
        AtomicBoolean completed = new AtomicBoolean();
        billboard.getBadgeDetails().subscribe(cached -> { }, error -> { }, () -> completed.set(true));
        waitFor(completed::get);
        assertEquals(1, server.badgeRequests.get());
    }

    @Test
    public void badgeFailsBeforeInitAndOnAWrongToken() {
        assertTrue(result(billboard.getBadgeDetails()) instanceof IllegalStateException);
        init(billboard, server, 0, "wrong");
        assertEquals(401, ((ServerException) result(billboard.getBadgeDetails())).statusCode);
    }

    @Test
    public void openPanelShowsThePageWithTheBadgesCloseImage() {
        init(billboard, server, 0, TOKEN);
        assertEquals("success", openPanel());
        String url = shadowOf(webView(panel())).getLastLoadedUrl();
        assertTrue(url, url.startsWith(server.url() + "/webapp/" + CLIENT_ID + "?business="));
        assertTrue(url, url.contains("&track="));
        ImageView close = (ImageView) ((ViewGroup) panel().getView()).getChildAt(1);
        waitFor(() -> close.getDrawable() != null);
        assertTrue(panel().getDialog().isShowing());
    }

    @Test
    public void openPanelFailsBeforeInitAndOnServerErrorsAndOpensWithAPlainButtonOtherwise() {
        assertTrue(openPanel() instanceof TapBillboardException);
        init(billboard, server, 0, "wrong");
        assertTrue(openPanel() instanceof TapBillboardException);
        assertNull(panel());
        server.stop();
        assertEquals("success", openPanel());
        assertTrue(((ViewGroup) panel().getView()).getChildAt(1) instanceof Button);
    }

    @Test
    public void closingSendsACloseEventAndAfterAllReadClearsTheRedDotWithAReadingRecord() throws Exception {
        init(billboard, server, 0, TOKEN);
        openPanel();
        close(panel());
        waitFor(() -> server.closeEvents.size() == 1);
        assertEquals(1, await(billboard.getBadgeDetails()).showRedDot);
        assertTrue(server.readDevices.isEmpty());

        openPanel();
        callPage(panel(), "allRead");
        close(panel());
        waitFor(() -> server.closeEvents.size() == 2 && !server.readDevices.isEmpty());
        assertEquals(0, await(billboard.getBadgeDetails()).showRedDot);
        assertEquals(Collections.singleton(GUIDHelper.INSTANCE.getUID()), server.readDevices);
        assertEquals(CLIENT_ID, server.closeEvents.get(1).get("client_id"));
        assertEquals("close", server.closeEvents.get(1).get("type"));
    }

    @Test
    public void aCustomLinkReachesEachRegisteredListenerOnce() throws Exception {
        init(billboard, server, 0, TOKEN);
        List<String> registered = new ArrayList<>();
        List<String> unregistered = new ArrayList<>();
        CustomLinkListener listener = registered::add;
        CustomLinkListener removed = unregistered::add;
        billboard.registerCustomLinkListener(listener);
        billboard.registerCustomLinkListener(listener);
        billboard.registerCustomLinkListener(removed);
        billboard.unRegisterCustomLinkListener(removed);
        openPanel();
        callPage(panel(), "openCustomUrl", LINK);
        shadowOf(getMainLooper()).idle();
        assertEquals(List.of(LINK), registered);
        assertTrue(unregistered.isEmpty());
    }

    /** Inits as the app does, the API host and the log client pointed at the stand-in server. */
    static TapConfig init(TapBillboardImpl billboard, BillboardServer server, int region, String token) {
        TapConfig config = new TapConfig();
        config.clientId = CLIENT_ID;
        config.clientToken = token;
        config.regionType = region;
        config.tapBillboardConfig.serverUrl = server.url();
        HostReplaceUtil.getInstance().setReplacedHost("https://abcdefgh.billboard.tds1.tapapis.cn", server.url());
        billboard.init(config);
        Skynet.getInstance().registerTdsClient("TapBillboardTrackSDK", new TdsApiClient.Builder()
                .baseUrl(server.url()).tdsClient(TdsHttp.newClientBuilder().build()).build());
        return config;
    }

    private Object openPanel() {
        return openPanel(billboard, activity);
    }

    /** "success", or the exception that openPanel handed to onError. */
    static Object openPanel(TapBillboardImpl billboard, Activity activity) {
        AtomicReference<Object> outcome = new AtomicReference<>();
        billboard.openPanel(activity, new Callback<Void>() {
            @Override
            public void onSuccess(Void result) {
                outcome.set("success");
            }

            @Override
            public void onError(TapBillboardException exception) {
                outcome.set(exception);
            }
        });
        waitFor(() -> outcome.get() != null);
        return outcome.get();
    }

    private TapBillboardDialogFragment panel() {
        return panel(activity);
    }

    static TapBillboardDialogFragment panel(Activity activity) {
        return (TapBillboardDialogFragment) activity.getFragmentManager().findFragmentByTag("TapBillboardDialogFragment");
    }

    static WebView webView(TapBillboardDialogFragment panel) {
        return (WebView) ((ViewGroup) panel.getView()).getChildAt(0);
    }

    static void close(TapBillboardDialogFragment panel) {
        ((ViewGroup) panel.getView()).getChildAt(1).performClick();
        shadowOf(getMainLooper()).idle();
    }

    /** Calls the panel's bridge as the page's script does. */
    static void callPage(TapBillboardDialogFragment panel, String name, String... args) throws Exception {
        Object bridge = shadowOf(webView(panel)).getJavascriptInterface("billboard");
        Class<?>[] types = new Class<?>[args.length];
        Arrays.fill(types, String.class);
        Method method = bridge.getClass().getDeclaredMethod(name, types);
        method.setAccessible(true);
        method.invoke(bridge, (Object[]) args);
    }

    /** The first value or error, waiting while the main Looper runs what was posted to it. */
    static Object result(Observable<?> observable) {
        AtomicReference<Object> result = new AtomicReference<>();
        observable.subscribe(result::set, result::set);
        waitFor(() -> result.get() != null);
        return result.get();
    }

    @SuppressWarnings("unchecked")
    static <T> T await(Observable<T> observable) {
        Object result = result(observable);
        if (result instanceof Throwable) {
            throw new AssertionError(result);
        }
        return (T) result;
    }

    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            shadowOf(getMainLooper()).idle();
            Thread.yield();
        }
        shadowOf(getMainLooper()).idle();
    }
}
