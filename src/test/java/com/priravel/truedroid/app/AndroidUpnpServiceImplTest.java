/*
 * Robolectric tests of the UPnP side of the running service, driven over real HTTP on port 4320
 * through AppTestSupport helpers. Each test starts the service before it runs and shuts everything
 * down afterwards. The tests check the device description, its icons and service descriptions, and
 * that SOAP actions fail with error 801 until a session exists while the answers stay encrypted.
 * They also check that two services answer without a session being opened, and that the router can
 * be disabled, re-enabled and stopped by a full exit.
 */
package com.priravel.truedroid.app;

import static com.priravel.truedroid.AppTestSupport.*;
import static org.junit.Assert.*;

import com.priravel.truedroid.AppTestSupport.Resp;
import com.priravel.truedroid.server.TrueDroidCryptography;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.fourthline.cling.android.AndroidUpnpService;
import org.fourthline.cling.transport.Router;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AndroidUpnpServiceImplTest {
    /**
     * Service type URN put in the u: namespace of the envelope for every MediaDevice action sent
     * here.
     */
    private static final String MEDIA_DEVICE = "urn:schemas-upnp-org:service:X_SM_MediaDevice:1";

    /**
     * Kept so the router test can bind to the service directly through onBind.
     */
    private TrueDroidService mService;

    @Before
    public void setUp() {
        mService = startService();
    }

    @After
    public void tearDown() {
        shutdown();
    }

    /**
     * The UDN comes from the app configuration, so this path matches whatever device the running
     * server registered.
     */
    private static String desc() {
        return "/upnp/dev/" + app().getConfiguration().getServerUDN() + "/desc";
    }

    @Test
    public void descriptionListsDeviceIconsAndServices() throws Exception {
        String d = http("GET", desc(), null).body();
        for (String s : new String[] {"<friendlyName>" + app().getConfiguration().getServerFriendlyName(),
                "<manufacturer>Acme", "<modelName>Acme pConnect Server", "DMS-1.50",
                "ProtocolVersion=" + AppUtils.getInstance().getAppVersion().versionName,
                "MinimumCompatibilityProtocolVersion=1.0.0.0", "CryptographyProtocolVersion=1.0.0.0"}) {
            // The expected fragment doubles as the failure message, so a missing entry names
            // itself.
            assertTrue(s, d.contains(s));
        }
        int icons = 0;
        // Each <url> element in the description is taken as an icon URL; every one must load with
        // status 200 and more than 100 characters, so empty icons fail.
        for (Matcher m = Pattern.compile("<url>([^<]+)</url>").matcher(d); m.find(); icons++) {
            Resp icon = http("GET", m.group(1), null);
            assertTrue(m.group(1), icon.code() == 200 && icon.raw().length() > 100);
        }
        assertEquals(4, icons);
        // Splitting on the tag gives one more piece than there are occurrences, hence the minus
        // one: 10 pieces plus one means 10 services.
        assertEquals(10, d.split("<SCPDURL>").length - 1);
        Resp scpd = http("GET", desc().replace("/desc", "/svc/upnp-org/X_SM_MediaDevice/desc"), null);
        assertTrue(scpd.body(), scpd.body().contains("<name>GetDeviceInformation</name>"));
        // The same URL LinkActivity sends.
        assertEquals("http://127.0.0.1:4320" + desc(), http("GET", "/deviceurl", null).body());
    }

    @Test
    public void actionsNeedTheSessionAndTravelEncrypted() throws Exception {
        // No session exists yet, so the action is expected to be refused with UPnP error 801.
        Resp before = soap("upnp-org", "X_SM_MediaDevice", MEDIA_DEVICE, "GetDeviceInformation", "");
        assertEquals(500, before.code());
        assertTrue(before.body(), before.body().contains("<errorCode>801</errorCode>"));
        Resp fault = soap("upnp-org", "X_SM_PhoneService", "urn:schemas-upnp-org:service:X_SM_PhoneService:1",
                "StopPhoneCall", "");
        assertEquals(500, fault.code());
        assertTrue(fault.body(), fault.body().contains("<errorCode>801</errorCode>"));
        // Even the fault travels encrypted: the raw body holds no markup at all.
        assertFalse(fault.raw().contains("<"));

        // Opening a session with allow_visit set is what lets the same action through afterwards.
        session(true).code();
        Resp after = soap("upnp-org", "X_SM_MediaDevice", MEDIA_DEVICE, "GetDeviceInformation", "");
        assertEquals(200, after.code());
        assertTrue(after.body(), after.body().contains("DeviceInformation"));
        assertFalse(after.raw().contains("<"));
        // A plain body is not read as if it had been decrypted: the answer is an encrypted fault.
        Resp plain = http("POST", desc().replace("/desc", "/svc/upnp-org/X_SM_MediaDevice/action"),
                "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body><u:GetDeviceInformation xmlns:u=\""
                + MEDIA_DEVICE + "\"/></s:Body></s:Envelope>");
        assertEquals(500, plain.code());
        // The fault itself is encrypted, so it must be decoded before looking for error 501.
        assertTrue(TrueDroidCryptography.decode(plain.raw()).contains("<errorCode>501</errorCode>"));
    }

    @Test
    public void registrarEchoesAndConnectionManagerAnswers() throws Exception {
        // No session is opened in this test; the registrar still answers and returns the request
        // message unchanged.
        Resp echo = soap("microsoft.com", "X_MS_MediaReceiverRegistrar",
                "urn:microsoft.com:service:X_MS_MediaReceiverRegistrar:1", "RegisterDevice",
                "<RegistrationReqMsg>AQID</RegistrationReqMsg>");
        assertTrue(echo.body(), echo.body().contains("<RegistrationRespMsg>AQID</RegistrationRespMsg>"));
        Resp info = soap("upnp-org", "ConnectionManager", "urn:schemas-upnp-org:service:ConnectionManager:1",
                "GetProtocolInfo", "");
        // The protocol info must list MP3 served over HTTP GET.
        assertTrue(info.body(), info.body().contains("http-get:*:audio/mpeg:DLNA.ORG_PN=MP3"));
    }

    @Test
    public void routerRestartsAndExitShutsDown() throws Exception {
        // The binder from onBind must expose the very UPnP service instance the application holds.
        AndroidUpnpService binder = (AndroidUpnpService) mService.onBind(null);
        assertSame(app().getUpnpService().get(), binder.get());
        Router router = app().getUpnpService().get().getRouter();
        // With the router disabled the description must not load; enableRouterIfNotRunning has to
        // bring it back and the device URL must be served again.
        router.disable();
        assertFalse(reachable());
        app().enableRouterIfNotRunning();
        assertTrue(router.isEnabled());
        assertEquals("http://127.0.0.1:4320" + desc(), http("GET", "/deviceurl", null).body());

        // A full exit leaves the router disabled and nothing answering the description request.
        app().forceFullyExit();
        assertFalse(router.isEnabled());
        assertFalse(reachable());
    }

    /**
     * Any exception, such as a refused connection, counts as unreachable, as does any status other
     * than 200.
     */
    private static boolean reachable() {
        try {
            return http("GET", desc(), null).code() == 200;
        } catch (Exception e) {
            return false;
        }
    }
}
