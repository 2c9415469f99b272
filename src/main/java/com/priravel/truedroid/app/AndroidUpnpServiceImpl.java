/*
 * Builds the one cling UPnP service the app runs and exposes it through cling's Android service
 * interface. The constructor installs the content directory's client check, chooses the SOAP
 * processor and hooks router start so the media server re-adds its servlets. The getters then hand
 * out that service or its configuration, registry and control point.
 */
package com.priravel.truedroid.app;

import com.priravel.truedroid.server.TrueDroidCryptographySOAPActionProcessorImpl;
import com.priravel.truedroid.server.TrueDroidUPnPService;

import org.fourthline.cling.UpnpService;
import org.fourthline.cling.UpnpServiceConfiguration;
import org.fourthline.cling.UpnpServiceImpl;
import org.fourthline.cling.android.AndroidUpnpService;
import org.fourthline.cling.controlpoint.ControlPoint;
import org.fourthline.cling.registry.Registry;
import org.fourthline.cling.support.contentdirectory.AbstractContentDirectoryService;
import org.fourthline.cling.transport.impl.RecoveringSOAPActionProcessorImpl;

/**
 * The app's UPnP service: the stream server on port 4320, SOAP encrypted as ENABLE_CRYPTOGRAPHY
 * says, and no SSDP (ENABLE_UPNP_BROADCAST is false). The router starts at once.
 */
public class AndroidUpnpServiceImpl implements AndroidUpnpService {

    private final UpnpService mUpnpService;

    public AndroidUpnpServiceImpl(final TrueDroidAppImpl application) {
        // It is installed before the service is built, so the check is in place from the first
        // request the service can take.
        AbstractContentDirectoryService.setClientAccessCheck(TrueDroidUPnPService::checkSessionPeer);

        UpnpServiceConfiguration configuration =
                new UpnpServiceConfiguration(TrueDroidAppConfig.UPNP_HTTP_SERVER_DEFAULT_PORT) {
                    @Override
                    protected RecoveringSOAPActionProcessorImpl createSOAPActionProcessor() {
                        // When cryptography is off, cling's own recovering processor is kept.
                        return TrueDroidAppConfig.ENABLE_CRYPTOGRAPHY
                                ? new TrueDroidCryptographySOAPActionProcessorImpl()
                                : super.createSOAPActionProcessor();
                    }
                };

        mUpnpService = new UpnpServiceImpl(configuration) {
            @Override
            protected void onRouterEnabled() {
                // Each start of the router is a fresh Jetty, so the app's servlets go on it again.
                application.getMediaServer().initServerStartConfig();
            }
        };
    }

    @Override
    public UpnpService get() {
        return mUpnpService;
    }

    @Override
    public UpnpServiceConfiguration getConfiguration() {
        return mUpnpService.getConfiguration();
    }

    @Override
    public Registry getRegistry() {
        return mUpnpService.getRegistry();
    }

    @Override
    public ControlPoint getControlPoint() {
        return mUpnpService.getControlPoint();
    }
}
