// Stands in for the phone's telephony service: answers the app's hidden ITelephony calls, which the
// app gets from TelephonyManager.getITelephony as on the phone, and moves the call state through
// ShadowTelephonyManager so listeners such as MyPhoneStateListener see it; SmsManager finds an SMS
// service. The SIM (ready) and airplane mode (off) are Robolectric's defaults. Configurer, named in
// src/test/resources/META-INF/services, lets the app's own ITelephony declaration stand instead of
// the SDK's, which lacks these calls.
package androidhost;

import android.content.Context;
import android.os.IBinder;
import android.os.IInterface;
import android.telephony.TelephonyManager;

import com.android.internal.telephony.ISms;
import com.android.internal.telephony.ITelephony;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.config.AndroidConfigurer;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.Interceptors;
import org.robolectric.internal.bytecode.ShadowProviders;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;

public class TelephonyStandIn implements ITelephony, IInterface {

    // Registers the stand-in as the "phone" service (without the handle cache each lookup finds it)
    // and an "isms" service with default answers, which SmsManager asks before it splits a text.
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void install() {
        ShadowServiceManager.addBinderService(Context.TELEPHONY_SERVICE, (Class) ITelephony.class,
                new TelephonyStandIn());
        TelephonyManager.disableServiceHandleCaching();
        ShadowServiceManager.addBinderService("isms", ISms.class,
                ReflectionHelpers.createDelegatingProxy(ISms.class, new Object()));
    }

    private static TelephonyManager telephony() {
        return (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
    }

    @Override
    public boolean endCall() {
        boolean inCall = telephony().getCallState() != TelephonyManager.CALL_STATE_IDLE;
        if (inCall) {
            Shadows.shadowOf(telephony()).setCallState(TelephonyManager.CALL_STATE_IDLE);
        }
        return inCall;
    }

    @Override
    public void answerRingingCall() {
        if (telephony().getCallState() == TelephonyManager.CALL_STATE_RINGING) {
            Shadows.shadowOf(telephony()).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        }
    }

    // No ringer or missed-call notification plays on the host.
    @Override
    public void silenceRinger() {
    }

    @Override
    public void cancelMissedCallsNotification() {
    }

    @Override
    public IBinder asBinder() {
        return null;
    }

    public static class Configurer extends AndroidConfigurer {

        public Configurer(ShadowProviders shadowProviders) {
            super(shadowProviders);
        }

        @Override
        public void configure(InstrumentationConfiguration.Builder builder, Interceptors interceptors) {
            super.configure(builder, interceptors);
            builder.doNotAcquireClass(ITelephony.class.getName());
        }
    }
}
