/*
 * Assembles the UPnP media server device. The constructor builds the device details and binds ten
 * annotated service classes through the Cling annotation binder. It wraps each in a
 * DefaultServiceManager that creates its instance on demand, and packs them into one LocalDevice
 * identified by the configured server UDN. It also creates the HTTP servlets, but they are mounted
 * into the shared Jetty servlet container only when initServerStartConfig is called, so that call
 * must follow construction. The URL helpers join getHost with getPathSpec, so the links they build
 * match the paths the servlets are registered under.
 */
package com.priravel.truedroid.server;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.AssetManager;
import android.util.Log;

import com.priravel.truedroid.action.NetworkStateReceiver;
import com.priravel.truedroid.app.AppUtils;
import com.priravel.truedroid.app.TrueDroidAppConfig;
import com.priravel.truedroid.app.TrueDroidAppImpl;
import com.priravel.truedroid.app.Utils;
import com.priravel.truedroid.contacts.ContactGroupLoader;
import com.priravel.truedroid.contacts.ContactLoader;
import com.priravel.truedroid.contacts.ContactQuickInfoLoader;
import com.priravel.truedroid.session.ISessionControl;
import com.priravel.truedroid.sms.SMSMessageLoader;

import java.net.InetAddress;
import java.util.ArrayList;

import org.fourthline.cling.binding.LocalServiceBinder;
import org.fourthline.cling.binding.annotations.AnnotationLocalServiceBinder;
import org.fourthline.cling.model.Command;
import org.fourthline.cling.model.DefaultServiceManager;
import org.fourthline.cling.model.ServiceManager;
import org.fourthline.cling.model.ValidationException;
import org.fourthline.cling.model.meta.DeviceDetails;
import org.fourthline.cling.model.meta.DeviceIdentity;
import org.fourthline.cling.model.meta.Icon;
import org.fourthline.cling.model.meta.LocalDevice;
import org.fourthline.cling.model.meta.LocalService;
import org.fourthline.cling.model.meta.ManufacturerDetails;
import org.fourthline.cling.model.meta.ModelDetails;
import org.fourthline.cling.model.profile.RemoteClientInfo;
import org.fourthline.cling.model.types.DLNACaps;
import org.fourthline.cling.model.types.DLNADoc;
import org.fourthline.cling.model.types.UDN;
import org.fourthline.cling.transport.impl.jetty.JettyServletContainer;

public class TrueDroidMediaServer {

    private static final String LOGTAG = "TrueDroidMediaServer";

    /**
     * Turns the annotations on each service class into the LocalService metadata read in the
     * constructor; this one binder serves all ten services.
     */
    protected final LocalServiceBinder binder = new AnnotationLocalServiceBinder();
    protected final ServiceManager<TrueDroidConnectionManagerService> connectionManager;
    protected final ServiceManager<TrueDroidContentDirectoryService> contentDirectory;
    protected final ServiceManager<TrueDroidMediaReceiverRegistrarService> mediaReceiverRegistrar;
    /**
     * Keys for getPathSpec, which turns each into the path that registerServlet mounts and that
     * the URL helpers link to; go by the names, since 7 and 8 are declared out of numeric order.
     */
    public static final int SERVLET_URL_CONTACT = 0;
    public static final int SERVLET_URL_PHONE_APP = 1;
    public static final int SERVLET_URL_CAMERA = 2;
    public static final int SERVLET_URL_CONTENT_DIRECTORY = 3;
    public static final int SERVLET_URL_SESSION = 4;
    public static final int SERVLET_URL_UPLOAD = 5;
    public static final int SERVLET_URL_DEVICE_URL = 6;
    public static final int SERVLET_URL_DELAYED_EVENT_URL = 8;
    public static final int SERVLET_URL_DEVICE_UTIL_URL = 7;

    /**
     * The application cast from the context passed in; every service implementation, servlet and
     * loader is built around it.
     */
    private final TrueDroidAppImpl mApplication;
    protected final ServiceManager<TrueDroidCameraService> cameraServiceManager;
    private final ContactQuickInfoLoader mContactQuickInfoLoader;
    private final ContactGroupLoader mContactGroupLoader;
    private final ContactLoader mContactLoader;
    /**
     * Assigned once in the constructor; a ValidationException there aborts construction, so a
     * finished server always has a device.
     */
    private LocalDevice localDevice;
    protected final ServiceManager<TrueDroidContactService> contactServiceManager;
    protected final ServiceManager<TrueDroidMediaDeviceService> mediaDeviceServiceManager;
    protected final ServiceManager<TrueDroidPhoneService> phoneServiceManager;
    protected final ServiceManager<TrueDroidPhoneAppService> phoneAppServiceManager;
    protected final ServiceManager<TrueDroidRingtoneService> ringtoneServiceManager;
    protected final ServiceManager<TrueDroidSMSService> smsServiceManager;

    /**
     * Created by initServlets in the constructor, but reachable over HTTP only after
     * registerServlet mounts them.
     */
    protected TrueDroidPhoneAppServlet mPhoneAppServlet;
    protected TrueDroidContactServlet mContactServlet;
    protected TrueDroidCameraServlet mCameraServlet;
    protected TrueDroidSessionServlet mSessionServlet;
    protected TrueDroidUploadServlet mUploadServlet;
    protected TrueDroidDeviceURLServlet mDeviceURLServlet;
    protected TrueDroidDelayedEventServlet mDelayedEventServlet;
    protected TrueDroidDeviceUtilServlet mDeviceUtilServlet;
    protected TrueDroidContentDirectoryServlet mContentDirectoryServlet;
    private final SMSMessageLoader mMessageLoader;

    /**
     * Exposes the session servlet through its session-control interface; the constructor sets it
     * before returning, or throws.
     */
    public ISessionControl getSesionControl() {
        return mSessionServlet;
    }

    public ContactQuickInfoLoader getContactQuickInfoLoader() {
        return mContactQuickInfoLoader;
    }

    public ContactGroupLoader getContactGroupLoader() {
        return mContactGroupLoader;
    }

    public ContactLoader getContactLoader() {
        return mContactLoader;
    }

    public SMSMessageLoader getMessageLoader() {
        return mMessageLoader;
    }

    /**
     * Builds everything in a fixed order: loaders, cryptography key, device details, the ten
     * service bindings, the LocalDevice that lists them, and finally the servlets. A
     * ValidationException from the device or any Throwable from servlet creation is rethrown as
     * RuntimeException, so a caller gets either a complete server or none.
     */
    public TrueDroidMediaServer(Context context) {
        mApplication = (TrueDroidAppImpl) context.getApplicationContext();
        mContactQuickInfoLoader = new ContactQuickInfoLoader(mApplication);
        mContactGroupLoader = new ContactGroupLoader(mApplication);
        // The contact loader takes the group loader created on the line above, so these two lines
        // must stay in this order.
        mContactLoader = new ContactLoader(mApplication, mContactGroupLoader);
        mMessageLoader = new SMSMessageLoader(mApplication);

        DLNADoc[] dlnaDocs = new DLNADoc[]{
                DLNADoc.valueOf("DMS-1.50"),
        };

        // Both stay null; the only capability strings the device carries are the product ones
        // built below.
        DLNACaps dlnaCaps = null;
        DLNACaps productCaps = null;

        // The advertised protocol version is the app's versionName, which is also used as the
        // model number below; the minimum compatibility and cryptography versions are fixed
        // strings.
        AppUtils.Version version = AppUtils.getInstance().getAppVersion();
        ArrayList<String> productCapsArray = new ArrayList<String>();
        productCapsArray.add("ProtocolVersion=" + version.versionName.toString());
        productCapsArray.add("MinimumCompatibilityProtocolVersion=1.0.0.0");
        productCapsArray.add("CryptographyProtocolVersion=1.0.0.0");

        // Keys the shared cryptography from the configured server UDN, the same value used as the
        // device identity below, before any service or servlet exists.
        TrueDroidCryptography.setCryptographyKey(mApplication.getConfiguration().getServerUDN());

        DeviceDetails deviceDetails = new DeviceDetails(mApplication.getConfiguration().getServerFriendlyName(),
                new ManufacturerDetails("Acme",
                        "http://www.acme.example/"),
                new ModelDetails("Acme pConnect Server", "Acme pConnect",
                        version.versionName.toString(), "http://www.acme.example/pConnect/"),
                dlnaDocs, dlnaCaps, new DLNACaps(productCapsArray.toArray(new String[0])), productCaps);

        // Each service follows the same three steps: read metadata from the annotated class, wrap
        // it in a manager whose createServiceInstance builds the implementation when the manager
        // first needs it, then link the metadata back to that manager with setManager so incoming
        // actions reach the instance.
        LocalService<TrueDroidConnectionManagerService> connectionManagerService =
                binder.read(TrueDroidConnectionManagerService.class);

        connectionManager =
                new DefaultServiceManager<TrueDroidConnectionManagerService>(connectionManagerService) {
                    @Override
                    protected TrueDroidConnectionManagerService createServiceInstance() throws Exception {
                        return new TrueDroidConnectionManagerService();
                    }
                };
        connectionManagerService.setManager(connectionManager);

        LocalService<TrueDroidContentDirectoryService> contentDirectoryService =
                binder.read(TrueDroidContentDirectoryService.class);

        contentDirectory =
                new DefaultServiceManager<TrueDroidContentDirectoryService>(contentDirectoryService) {
                    @Override
                    protected TrueDroidContentDirectoryService createServiceInstance() throws Exception {
                        return new TrueDroidContentDirectoryService(mApplication);
                    }

                    // Runs each command directly against this manager on the calling thread,
                    // instead of going through the inherited execute that the other nine managers
                    // keep.
                    @Override
                    public void execute(Command command) throws Exception {
                        command.execute(this);
                    }
                };
        contentDirectoryService.setManager(contentDirectory);

        LocalService<TrueDroidMediaReceiverRegistrarService> mediaReceiverRegistrarService =
                binder.read(TrueDroidMediaReceiverRegistrarService.class);

        mediaReceiverRegistrar =
                new DefaultServiceManager<TrueDroidMediaReceiverRegistrarService>(mediaReceiverRegistrarService) {

                    @Override
                    protected TrueDroidMediaReceiverRegistrarService createServiceInstance() throws Exception {
                        return new TrueDroidMediaReceiverRegistrarService();
                    }

                };
        mediaReceiverRegistrarService.setManager(mediaReceiverRegistrar);

        // From here on, every implementation receives the application in its constructor, unlike
        // the connection manager and registrar, which take no arguments.
        LocalService<TrueDroidCameraService> cameraService =
                binder.read(TrueDroidCameraService.class);

        cameraServiceManager =
                new DefaultServiceManager<TrueDroidCameraService>(cameraService) {

                    @Override
                    protected TrueDroidCameraService createServiceInstance() throws Exception {
                        return new TrueDroidCameraService(mApplication);
                    }
                };

        cameraService.setManager(cameraServiceManager);

        LocalService<TrueDroidContactService> contactService =
                binder.read(TrueDroidContactService.class);

        contactServiceManager =
                new DefaultServiceManager<TrueDroidContactService>(contactService) {

                    @Override
                    protected TrueDroidContactService createServiceInstance() throws Exception {
                        return new TrueDroidContactService(mApplication);
                    }
                };

        contactService.setManager(contactServiceManager);

        LocalService<TrueDroidMediaDeviceService> mediaDeviceService =
                binder.read(TrueDroidMediaDeviceService.class);

        mediaDeviceServiceManager =
                new DefaultServiceManager<TrueDroidMediaDeviceService>(mediaDeviceService) {

                    @Override
                    protected TrueDroidMediaDeviceService createServiceInstance() throws Exception {
                        return new TrueDroidMediaDeviceService(mApplication);
                    }
                };

        mediaDeviceService.setManager(mediaDeviceServiceManager);

        LocalService<TrueDroidPhoneService> phoneService =
                binder.read(TrueDroidPhoneService.class);

        phoneServiceManager =
                new DefaultServiceManager<TrueDroidPhoneService>(phoneService) {

                    @Override
                    protected TrueDroidPhoneService createServiceInstance() throws Exception {
                        return new TrueDroidPhoneService(mApplication);
                    }
                };

        phoneService.setManager(phoneServiceManager);

        LocalService<TrueDroidPhoneAppService> phoneAppService =
                binder.read(TrueDroidPhoneAppService.class);

        phoneAppServiceManager =
                new DefaultServiceManager<TrueDroidPhoneAppService>(phoneAppService) {

                    @Override
                    protected TrueDroidPhoneAppService createServiceInstance() throws Exception {
                        return new TrueDroidPhoneAppService(mApplication);
                    }
                };

        phoneAppService.setManager(phoneAppServiceManager);

        LocalService<TrueDroidRingtoneService> ringtoneService =
                binder.read(TrueDroidRingtoneService.class);

        ringtoneServiceManager =
                new DefaultServiceManager<TrueDroidRingtoneService>(ringtoneService) {

                    @Override
                    protected TrueDroidRingtoneService createServiceInstance() throws Exception {
                        return new TrueDroidRingtoneService(mApplication);
                    }
                };

        ringtoneService.setManager(ringtoneServiceManager);

        LocalService<TrueDroidSMSService> smsService =
                binder.read(TrueDroidSMSService.class);

        smsServiceManager =
                new DefaultServiceManager<TrueDroidSMSService>(smsService) {

                    @Override
                    protected TrueDroidSMSService createServiceInstance() throws Exception {
                        return new TrueDroidSMSService(mApplication);
                    }
                };

        smsService.setManager(smsServiceManager);


        try {
            // Every service bound above appears exactly once in this array, and the device lists
            // its services in this order.
            localDevice = new LocalDevice(
                    new DeviceIdentity(
                            UDN.valueOf(mApplication.getConfiguration().getServerUDN())
                    ),
                    TrueDroidAppConfig.MEDIA_SERVER,
                    deviceDetails,
                    createDefaultDeviceIcon(),
                    new LocalService[]{
                            connectionManagerService,
                            contentDirectoryService,
                            mediaReceiverRegistrarService,
                            cameraService,
                            contactService,
                            mediaDeviceService,
                            phoneService,
                            phoneAppService,
                            ringtoneService,
                            smsService
                    }
            );
        } catch (ValidationException e) {
            // A device that fails Cling validation leaves no usable server, so construction stops
            // here.
            throw new RuntimeException(e);
        }

        // Servlets are created only after the device exists; they stay unmounted until
        // initServerStartConfig registers them.
        try {
            initServlets();
        } catch (Throwable t) {
            throw new RuntimeException(t);
        }

        Log.v(LOGTAG, "MediaServer device created: ");
        Log.v(LOGTAG, "friendly name: " + deviceDetails.getFriendlyName());
        Log.v(LOGTAG, "manufacturer: " + deviceDetails.getManufacturerDetails().getManufacturer());
        Log.v(LOGTAG, "model: " + deviceDetails.getModelDetails().getModelName());
    }

    /**
     * Picks the host in three steps: the local address a request arrived on, so the client gets an
     * address it can reach; without request info, the interface last reported by
     * NetworkStateReceiver; and if that is null, loopback. The port is always
     * UPNP_HTTP_SERVER_DEFAULT_PORT, and the result has no trailing slash, so a path from
     * getPathSpec can be appended directly.
     */
    public String getHost(RemoteClientInfo info) {
        String host = null;

        if (info != null) {
            host = "http://" + info.getLocalAddress().getHostAddress() + ":" + TrueDroidAppConfig.UPNP_HTTP_SERVER_DEFAULT_PORT;
        } else {
            InetAddress inetAddress =
                    NetworkStateReceiver.getLatestInterface();

            if (inetAddress != null) {
                host = "http://" + inetAddress.getHostAddress() + ":" + TrueDroidAppConfig.UPNP_HTTP_SERVER_DEFAULT_PORT;
            } else {
                // No known interface: fall back to loopback
                host = "http://127.0.0.1:" + TrueDroidAppConfig.UPNP_HTTP_SERVER_DEFAULT_PORT;
            }
        }

        return host;
    }

    /**
     * Maps a SERVLET_URL_* key to its path, with a leading slash and no trailing slash; any other
     * value falls through the switch and returns null.
     */
    public String getPathSpec(int type) {
        String path = null;

        switch (type) {
            case SERVLET_URL_CONTACT:
                path = "/contact";
                break;
            case SERVLET_URL_PHONE_APP:
                path = "/phoneapp";
                break;
            case SERVLET_URL_CAMERA:
                path = "/camera";
                break;
            case SERVLET_URL_CONTENT_DIRECTORY:
                path = "/content";
                break;
            case SERVLET_URL_SESSION:
                path = "/session";
                break;
            case SERVLET_URL_UPLOAD:
                path = "/upload";
                break;
            case SERVLET_URL_DEVICE_URL:
                path = "/deviceurl";
                break;
            case SERVLET_URL_DELAYED_EVENT_URL:
                path = "/delayedevent";
                break;
            case SERVLET_URL_DEVICE_UTIL_URL:
                path = "/deviceutil";
                break;
        }

        return path;
    }

    /**
     * Yields host + '/camera/getStream$'; the trailing dollar sign is part of the URL handed to
     * the client.
     */
    public String getCameraPreviewURL(RemoteClientInfo info) {
        String host = getHost(info);
        String path = getPathSpec(SERVLET_URL_CAMERA);

        return host + path + "/getStream$";
    }

    /**
     * Same layout as the camera URL: host + '/upload/upload$'.
     */
    public String getUplaodURL(RemoteClientInfo info) {
        String host = getHost(info);
        String path = getPathSpec(SERVLET_URL_UPLOAD);

        return host + path + "/upload$";
    }


    public String getAvatarURL(RemoteClientInfo info, long avatarId) {
        String host = getHost(info);
        String path = getPathSpec(SERVLET_URL_CONTACT);

        return host + path + "/photo?photo_id=" + avatarId;
    }

    /**
     * Shared by the icon and APK links: for type 'icon' and package name p it returns host +
     * '/phoneapp/?type=icon&package_name=' + p. Host and path come from the application's media
     * server rather than this instance, and the package name is appended without encoding.
     */
    private String getURL(RemoteClientInfo info, String type,
                          PackageInfo pi) {

        TrueDroidMediaServer server = mApplication.getMediaServer();
        String host = server.getHost(info);
        String path = server.getPathSpec(SERVLET_URL_PHONE_APP);

        return host + path + "/?type=" + type
                + "&package_name=" + pi.packageName;
    }

    public String getAppIconURL(RemoteClientInfo info,
                                PackageInfo pi) {
        return getURL(info, "icon", pi);
    }

    public String getApkDownloadURL(RemoteClientInfo info,
                                    PackageInfo pi) {
        return getURL(info, "apk", pi);
    }


    /**
     * Creates one instance of each of the nine servlets, all bound to the application;
     * registerServlet later mounts each of them.
     */
    private void initServlets() {
        mPhoneAppServlet =
                new TrueDroidPhoneAppServlet(mApplication);

        mContactServlet =
                new TrueDroidContactServlet(mApplication);

        mCameraServlet =
                new TrueDroidCameraServlet(mApplication);

        mSessionServlet = new TrueDroidSessionServlet(mApplication);

        mUploadServlet = new TrueDroidUploadServlet(mApplication);

        mDeviceURLServlet = new TrueDroidDeviceURLServlet(mApplication);

        mDelayedEventServlet = new TrueDroidDelayedEventServlet(mApplication);

        mDeviceUtilServlet = new TrueDroidDeviceUtilServlet(mApplication);

        mContentDirectoryServlet =
                new TrueDroidContentDirectoryServlet(mApplication);
    }

    /**
     * Must run after construction, when the servlet fields are set, and while the shared
     * JettyServletContainer is available.
     */
    public void initServerStartConfig() {
        registerServlet();
    }

    private void registerServlet() {

        JettyServletContainer.INSTANCE.registerServlet(
                getPathSpec(SERVLET_URL_PHONE_APP) + "/*",
                mPhoneAppServlet);

        JettyServletContainer.INSTANCE.registerServlet(
                getPathSpec(SERVLET_URL_CONTACT) + "/*",
                mContactServlet);

        JettyServletContainer.INSTANCE.registerServlet(
                getPathSpec(SERVLET_URL_CAMERA) + "/*",
                mCameraServlet);

        JettyServletContainer.INSTANCE.registerServlet(
                getPathSpec(SERVLET_URL_SESSION) + "/*",
                mSessionServlet);

        JettyServletContainer.INSTANCE.registerServlet(
                getPathSpec(SERVLET_URL_UPLOAD) + "/*",
                mUploadServlet);

        JettyServletContainer.INSTANCE.registerServlet(
                getPathSpec(SERVLET_URL_DEVICE_URL) + "/*",
                mDeviceURLServlet);

        JettyServletContainer.INSTANCE.registerServlet(
                getPathSpec(SERVLET_URL_DELAYED_EVENT_URL) + "/*",
                mDelayedEventServlet);

        JettyServletContainer.INSTANCE.registerServlet(
                getPathSpec(SERVLET_URL_DEVICE_UTIL_URL) + "/*",
                mDeviceUtilServlet);

        JettyServletContainer.INSTANCE.registerServlet(
                getPathSpec(SERVLET_URL_CONTENT_DIRECTORY) + "/*",
                mContentDirectoryServlet);
    }

    /**
     * Four icons for the device description: 120x120 and 48x48, each as PNG at 32-bit depth and as
     * JPEG at 24-bit depth, with bytes read from the app assets under images/.
     */
    protected Icon[] createDefaultDeviceIcon() {
        AssetManager assetManager = mApplication.getAssets();

        return new Icon[]{
                new Icon(
                        "image/png", 120, 120, 32, "ic_large.png",
                        Utils.loadDataFromAsset(assetManager, "images/ic_large.png")
                ),
                new Icon("image/jpeg", 120, 120, 24, "ic_large.jpg",
                        Utils.loadDataFromAsset(assetManager, "images/ic_large.jpg")
                ),
                new Icon(
                        "image/png", 48, 48, 32, "ic_small.png",
                        Utils.loadDataFromAsset(assetManager, "images/ic_small.png")
                ),
                new Icon("image/jpeg", 48, 48, 24, "ic_small.jpg",
                        Utils.loadDataFromAsset(assetManager, "images/ic_small.jpg")
                )
        };
    }

    /**
     * Returns the device built in the constructor, with all ten services attached.
     */
    public LocalDevice getDevice() {
        return localDevice;
    }
}
