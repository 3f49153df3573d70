/*
 * Acquires a Widevine license for a DASH stream or a local copy before playback, doing the work on
 * a HandlerThread the loader starts itself. startAcquire loads the MPD once through
 * ManifestFetcher, onSingleManifest posts checkContentProtected, which picks Widevine scheme data
 * from the first period, and initializeDrmCryptoSession then opens a MediaDrmCryptoSession and
 * sends its key request through the injected LicenseRequestExecutor. A NotProvisionedException
 * diverts to startProvisioning, which posts a provisioning exchange and reposts
 * initializeDrmCryptoSession on success. For local content an offline keySetId kept in a
 * "keysetid" file beside the content is restored when possible and rewritten after a new license.
 * Results reach the Callback through onLoadCompleted, which stays silent once cancel has run.
 */
package jp.co.welnono.ulizaplayer.mediadrm;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.MediaDrm;
import android.media.NotProvisionedException;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.drm.DrmInitData;
import com.google.android.exoplayer2.drm.ExoMediaDrm;
import com.google.android.exoplayer2.extractor.mp4.PsshAtomUtil;
import com.google.android.exoplayer2.source.dash.manifest.AdaptationSet;
import com.google.android.exoplayer2.source.dash.manifest.DashManifest;
import com.google.android.exoplayer2.source.dash.manifest.DashManifestParser;
import com.google.android.exoplayer2.source.dash.manifest.Period;
import com.google.android.exoplayer2.source.dash.manifest.Representation;
import com.google.android.exoplayer2.upstream.DefaultDataSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.UUID;

import jp.co.welnono.ulizaplayer.Util;
import jp.co.welnono.ulizaplayer.net.HttpUnauthorizedException;
import jp.co.welnono.ulizaplayer.utility.Log;
import jp.co.welnono.ulizaplayer.utility.WeakReferenceHandler;

@TargetApi(19)
public class DashDrmLicenseLoader
        implements ManifestFetcher.ManifestCallback<DashManifest> {
    private static final String TAG = DashDrmLicenseLoader.class.getSimpleName();

    /**
     * Upper bound in bytes for a keySetId file that loadKeySetId will read; larger or empty files
     * count as having no keySetId.
     */
    private static final int MAX_BYTEBUFFER_LENGTH = 1024;
    /**
     * Name of the file holding the offline keySetId, placed in the parent directory of the local
     * content path in url.
     */
    private static final String FILENAME_KEYSETID = "keysetid";

    /**
     * Codes 0 to 3 describe loads that finished; success itself is delivered through
     * Callback.onLoadCompleted without a status, so STATUS_LOADED_SUCCESSFULLY only appears in the
     * log.
     */
    public static final int STATUS_LOADED_SUCCESSFULLY = 0;
    public static final int STATUS_CANCELLED = 1;
    public static final int STATUS_LOADED_NO_PROTECTION = 2;
    public static final int STATUS_LOADED_NOT_SUPPORTED_DRM = 3;

    /**
     * Negative codes mark failures: the MPD load, the license or provisioning exchange, and a
     * license exchange whose cause was an HttpUnauthorizedException.
     */
    public static final int STATUS_FAILED_MPD_LOAD = -2;
    public static final int STATUS_FAILED_LICENSE_ACQUISITION = -1;
    public static final int STATUS_FAILED_LICENSE_ACQUISITION_AUTH_FAILED = -3;

    /**
     * Reported when manifest or scheme data is missing where it must exist, or when MediaDrm
     * yields no key or provision request.
     */
    public static final int STATUS_ERROR_UNKNOWN = Integer.MIN_VALUE;

    /**
     * Set by cancel and never cleared, so afterwards every onLoadCompleted is suppressed and
     * manifest callbacks return early.
     */
    private boolean canceled = false;
    /**
     * Set true just before a DrmSessionManagerImpl is handed out; onLoadCompleted delivers a
     * session only while this is true.
     */
    private boolean completed = false;
    private final Context context;
    /**
     * Fixed to the Widevine UUID by the constructor, so the Widevine branch in
     * checkContentProtected always runs.
     */
    private final UUID uuid;
    private final String userAgent;
    /**
     * Serves both as the MPD location and, for local content, as the path whose parent directory
     * holds the keysetid file.
     */
    private String url;
    private HandlerThread handlerThread;
    private final MyHandler handler;
    private final LicenseRequestExecutor licenseRequestExecutor;
    private final Callback callback;
    /**
     * Prevents a second provisioning run and makes initializeDrmCryptoSession return without a
     * result while one is in flight; the provisioning runnable clears it in its finally block.
     */
    private boolean isProvisioning;
    /**
     * Widevine init data chosen by checkContentProtected, read again by the rerun of
     * initializeDrmCryptoSession after provisioning.
     */
    private DrmInitData drmInitData;
    private DashManifest manifest = null;
    private ManifestFetcher<DashManifest> manifestFetcher;
    private DefaultDataSource manifestDataSource;

    /**
     * Cancels a load that has not completed so no callback follows, then stops the handler thread;
     * HandlerThread.quit discards messages still queued.
     */
    public void quit() {
        if (!completed) {
            cancel();
        }
        if (handlerThread != null) {
            handlerThread.quit();
        }
    }

    // ---------------------------------------------------------------------------------------------


    public interface Callback {
        // Callback from DashDrmLicenseLoader
        void onLoadCompleted(DrmSessionManager2 drmSessionManager);
        /**
         * e may be null; status is one of the STATUS_ codes above.
         */
        void onLoadFailed(int status, Exception e);
    }

    /**
     * Performs the network exchange for key and provisioning requests; it is called on the
     * loader's handler thread and blocks it, and a null or empty returned array is treated as a
     * failure.
     */
    public interface LicenseRequestExecutor {
        byte[] executeKeyRequest(UUID uuid, ExoMediaDrm.KeyRequest request, byte[] initData)
                throws MediaDrmRequestFailedException;
        byte[] executeProvisionRequest(UUID uuid, ExoMediaDrm.ProvisionRequest request)
                throws MediaDrmRequestFailedException;
    }

    // ---------------------------------------------------------------------------------------------

    // Ordinary methods
    public DashDrmLicenseLoader(Context context, String userAgent, String url,
                                Looper looper, LicenseRequestExecutor licenseRequestExecutor, Callback callback) {
        // Starts the handler thread at once, so each loader owns a running thread until quit is
        // called.
        this.context = context;
        this.userAgent = userAgent;
        this.url = url;
        this.uuid = DashDrmConstants.WIDEVINE_UUID;
        handlerThread = new HandlerThread(TAG);
        handlerThread.start();
        // Posted runnables run on this one thread, so manifest handling, key requests and
        // provisioning execute one after another, never in parallel.
        this.handler = new MyHandler(this, handlerThread.getLooper());
        this.licenseRequestExecutor = licenseRequestExecutor;
        this.callback = callback;
        isProvisioning = false;
    }

    /**
     * For example "/data/video/stream.mpd" returns true, any url beginning with "http:" or
     * "https:" returns false, and a null or empty url returns false.
     */
    private boolean isLocalContent() {
        // if url does not start with 'http:' or 'https:', consider as local contents
        if (TextUtils.isEmpty(url)) {
            return false;
        } else if (url.startsWith("http:") || url.startsWith("https:")) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Only starts the MPD load; the outcome arrives later through Callback. Calling it again
     * replaces manifestFetcher and starts another load.
     */
    public synchronized void startAcquire() {
        startLoadMpd(url);
    }

    private void startLoadMpd(String url) {
        Log.enter(TAG, "startLoadMpd", "url=" + url);

        DashManifestParser parser = new DashManifestParser();
        // DefaultDataSource reads both http(s) and file urls, which lets the same path load
        // streamed and local MPDs.
        manifestDataSource = new DefaultDataSource(context, null, userAgent, false);
            manifestFetcher = new ManifestFetcher<>(
                url, manifestDataSource, parser);
        // Passes this loader as the manifest callback, together with the handler thread's looper.
        manifestFetcher.singleLoad(handler.getLooper(), this);
    }

    /**
     * Removes queued runnables; work already running on the handler thread continues, but its
     * results are dropped because canceled is now set.
     */
    public synchronized void cancel() {
        Log.enter(TAG, "cancel", "");
        canceled = true;
        completed = false;
        handler.removeCallbacksAndMessages(null);
    }

    public boolean canceled() {
        return canceled;
    }

    /**
     * True only after a session was delivered and while cancel has not been called.
     */
    public boolean completed() {
        return !canceled && completed;
    }

    // ---------------------------------------------------------------------------------------------
    // ManifestFetcher.ManifestCallback<DashManifest> interface implementation


    @Override
    public void onSingleManifest(DashManifest manifest) {
        Log.enter(TAG, "onSingleManifest", "manifest=" + manifest);
        // Returning here avoids posting new work after cancel has cleared the queue.
        if (canceled) {
            return;
        }

        // Stored before posting so checkContentProtected reads it on the handler thread.
        this.manifest = manifest;
        handler.post(new Runnable() {
            @Override
            public void run() {
                checkContentProtected();
            }
        });
    }

    @Override
    public void onSingleManifestError(final IOException e) {
        Log.enter(TAG, "onSingleManifestError", "exception=" + e);
        if (canceled) {
            return;
        }

        // The IOException is passed on so the callback receives STATUS_FAILED_MPD_LOAD together
        // with its cause.
        handler.post(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "Unable to load MPD", e);
                DashDrmLicenseLoader.this.onLoadCompleted(STATUS_FAILED_MPD_LOAD, e);
            }
        });
    }

    // ---------------------------------------------------------------------------------------------

    private void checkContentProtected() {
        Log.enter(TAG, "checkContentProtected", "");
        if (manifest == null) {
            Log.d(TAG, "No manifest has been loaded");
            onLoadCompleted(STATUS_ERROR_UNKNOWN, null);
            return;
        }

        if (manifest.getPeriodCount() == 0) {
            Log.d(TAG, "No Period was found from manifest");
            onLoadCompleted(STATUS_ERROR_UNKNOWN, null);
            return;
        }

        // Only the first period is scanned; protection data in later periods is not considered.
        Period period = manifest.getPeriod(0);
        Representation representation = null;
        DrmInitData.SchemeData drmInitDataImpl = null;
        DrmInitData drmInitData = null;
        boolean contentIsMaybeProtected = false;
        // The outer loop stops as soon as Widevine data is found, and adaptation sets of unknown
        // type are skipped. A representation without init data leaves the flag unchanged, while
        // one with init data but no Widevine entry sets it to false. Example: rep1 carries only
        // another DRM's data, so the flag is false; rep2 carries Widevine data, so the flag
        // becomes true and the scan ends.
        for (int i = 0; i < period.adaptationSets.size() && drmInitDataImpl == null; i++) {
            AdaptationSet adaptationSet = period.adaptationSets.get(i);
            if (adaptationSet.type == C.TRACK_TYPE_UNKNOWN) {
                continue;
            }

            for (int j = 0; j < adaptationSet.representations.size(); j++) {
                representation = adaptationSet.representations.get(j);
                drmInitData = representation.format.drmInitData;
                if (drmInitData == null) {
                    // maybe, not protected
                    continue;
                }

                DrmInitData.SchemeData schemeData = drmInitData.get(DashDrmConstants.WIDEVINE_UUID);
                if (schemeData != null) {
                    // A Widevine entry without payload is skipped and leaves the flag unchanged.
                    if (schemeData.data == null) {
                        continue;
                    }

                    byte[] psshData = schemeData.data;
                    // Always true because uuid is fixed. When the payload is not a parseable PSSH
                    // atom, parseSchemeSpecificData returns null and the raw payload is kept.
                    if (uuid.equals(DashDrmConstants.WIDEVINE_UUID)) {
                        // use the Widevine specific data of the PSSH box when available
                        byte[] pssh = PsshAtomUtil.parseSchemeSpecificData(
                                psshData, DashDrmConstants.WIDEVINE_UUID);
                        if (pssh != null) {
                            psshData = pssh;
                        }
                    }

                    Log.d(TAG, "Store schemeData for UUID=" + uuid.toString()
                            + ", type=" + schemeData.type
                            + ", data(" + psshData.length + ")="
                            + Util.dumpByteAsHex(psshData));
                    // Rebuilt with the possibly stripped payload, the "cenc" type and the original
                    // mime type; this is what the key request later receives as init data.
                    drmInitDataImpl = new DrmInitData.SchemeData(uuid, "cenc", schemeData.mimeType, psshData);
                    contentIsMaybeProtected = true;
                } else {
                    // maybe, not protected
                    contentIsMaybeProtected = false;
                }

                // Built with the Widevine uuid, drmInitDataImpl always matches once set; it is
                // wrapped in a new DrmInitData holding only this entry.
                if (drmInitDataImpl != null && drmInitDataImpl.matches(DashDrmConstants.WIDEVINE_UUID)) {
                        drmInitData = new DrmInitData(drmInitDataImpl);
                    // This break leaves the representation loop, and the outer loop condition
                    // then stops the scan of later adaptation sets.
                    break;
                }
            }
        }

        // Content whose only scheme data belongs to another DRM leaves the flag false and is
        // therefore reported as STATUS_LOADED_NO_PROTECTION.
        if (contentIsMaybeProtected) {
                if (drmInitData == null || drmInitData.get(DashDrmConstants.WIDEVINE_UUID) == null) {
                    Log.d(TAG, "Content is protected, but found no scheme data in MPD");
                    onLoadCompleted(STATUS_LOADED_NOT_SUPPORTED_DRM, null);
                    return;
                }
                // Kept in the field so initializeDrmCryptoSession, including its rerun after
                // provisioning, uses the same data.
                this.drmInitData = drmInitData;
            } else {
            Log.d(TAG, "Content is not protected");
            onLoadCompleted(STATUS_LOADED_NO_PROTECTION, null);
            return;
        }

        initializeDrmCryptoSession();
    }

    /**
     * A session is delivered only when completed is true and obj is a DrmSessionManager2; an
     * Exception becomes the failure cause, and any other obj, null included, gives
     * onLoadFailed(status, null). For example, unprotected content arrives as onLoadFailed(2,
     * null), so callers must treat that status as a non-error.
     */
    private void onLoadCompleted(int status, Object obj) {
        Log.enter(TAG, "onLoadCompleted", "status=" + status + ", obj=" + obj);

        if (canceled() == false) {
            // calling on handler thread
            if (completed == true && obj instanceof DrmSessionManager2) {
                callback.onLoadCompleted((DrmSessionManager2) obj);
            } else if (obj != null && obj instanceof Exception){
                callback.onLoadFailed(status, (Exception) obj);
            } else {
                callback.onLoadFailed(status, null);
            }
        }
    }

    private void initializeDrmCryptoSession() {
        Log.enter(TAG, "initializeDrmCryptoSession", "");

        // The provisioning runnable reposts this method after success, so returning here loses no
        // work.
        if (isProvisioning) {
            Log.d(TAG, "initializeDrmCryptoSession: cancel since provisioning is in process");
            return;
        }

        UUID uuid = this.uuid;
        MediaDrmCryptoSession cryptoSession = null;
        if (drmInitData == null || drmInitData.get(uuid) == null) {
            Log.d(TAG, "initializeDrmCryptoSession: drmInitData was not set yet");
            onLoadCompleted(STATUS_ERROR_UNKNOWN, null);
            return;
        }

        DrmInitData.SchemeData initData = drmInitData.get(uuid);
        ExoMediaDrm.KeyRequest keyRequest;
        try {
            cryptoSession = new MediaDrmCryptoSession(uuid);
            String mimeType = drmInitData.get(uuid).mimeType;
            // Streaming gets a fresh session and a streaming key request every time; nothing is
            // persisted.
            if (isLocalContent() == false) {
                Log.d(TAG, "initializeDrmCryptoSession: initialize session for streaming");
                cryptoSession.openSession();
                cryptoSession.initCryptoSession();
                keyRequest = cryptoSession.getKeyRequest(initData.data, mimeType, MediaDrm.KEY_TYPE_STREAMING, null);
            } else {
                Log.d(TAG, "initializeDrmCryptoSession: initialize session for local playback");
                byte[] keySetId = null;
                boolean restored = false;
                File keySetIdFile = getKeySetIdFile();
                if (keySetIdFile.exists() == false) {
                    Log.d(TAG, "initializeDrmCryptoSession: keySetId file not exist");
                } else {
                    keySetId = loadKeySetId(keySetIdFile);
                    if (keySetId != null) {
                        // A failed restore is not fatal; the code falls through to a new offline
                        // key request.
                        try {
                            cryptoSession.restoreKey(keySetId);
                            Log.d(TAG, "initializeDrmCryptoSession: restoreKey successfully");
                            restored = true;
                        } catch (Exception e) {
                            // ignore
                            Log.d(TAG, "initializeDrmCryptoSession: Failed to restoreKey", e);
                        }
                    }
                }

                if (restored) {
                    // A restored, unexpired key completes the load without any network request.
                    if (cryptoSession.isExpired() == false) {
                        Log.d(TAG, "initializeDrmCryptoSession: crypto session is available");
                        completed = true;
                        DrmSessionManagerImpl drmSessionManager = new DrmSessionManagerImpl(cryptoSession);
                        onLoadCompleted(STATUS_LOADED_SUCCESSFULLY, drmSessionManager);
                        return;
                    } else {
                        Log.d(TAG, "initializeDrmCryptoSession: crypto session has expired, discard session");
                    }
                }

                // The restoring session is closed and the old offline keys are released before a
                // new request; errors here are only logged.
                try {
                    cryptoSession.closeSession();
                    cryptoSession = null;
                    if (keySetId != null && keySetId.length > 0) {
                        MediaDrmCryptoSession.removeKeys(uuid, keySetId);
                    }
                } catch (Exception e) {
                    Log.d(TAG, "initializeDrmCryptoSession: failed discarding session (only informative)", e);
                }

                Log.d(TAG, "initializeDrmCryptoSession: initialize session for local playback");
                cryptoSession = new MediaDrmCryptoSession(uuid);
                cryptoSession.openSession();
                cryptoSession.initCryptoSession();
                keyRequest = cryptoSession.getKeyRequest(initData.data, mimeType, MediaDrm.KEY_TYPE_OFFLINE, null);
            }
        } catch (NotProvisionedException e) {
            Log.d(TAG, "Device is not provisioned, try to provision");
            startProvisioning();
            if (cryptoSession != null) {
                cryptoSession.closeSession();
            }
            return;
        } catch (Exception e) {
            Log.d(TAG, "Unable to initialize crypto session and/or KeyRequest", e);
            if (cryptoSession != null) {
                cryptoSession.closeSession();
            }
            onLoadCompleted(STATUS_LOADED_NOT_SUPPORTED_DRM, null);
            return;
        }

        if (keyRequest == null) {
            cryptoSession.closeSession();
            Log.d(TAG, "No KeyRequest was obtained from MediaDrm");
            onLoadCompleted(STATUS_ERROR_UNKNOWN, null);
            return;
        }

        byte[] keyResponseData;
        try {
            keyResponseData = licenseRequestExecutor.executeKeyRequest(uuid, keyRequest, initData.data);
            if (keyResponseData == null || keyResponseData.length == 0) {
                // An empty response is turned into an exception so it takes the same failure path
                // as a thrown one.
                throw new RuntimeException();
            }
        } catch (Exception e) {
            Log.d(TAG, "Failed to obtain KeyResponse", e);
            cryptoSession.closeSession();
            int status = STATUS_FAILED_LICENSE_ACQUISITION;
            // Example: an executor that wraps an HttpUnauthorizedException in
            // MediaDrmRequestFailedException yields status -3 instead of -1.
            if (e.getCause() != null && e.getCause() instanceof HttpUnauthorizedException) {
                status = STATUS_FAILED_LICENSE_ACQUISITION_AUTH_FAILED;
            }
            onLoadCompleted(status, e);
            return;
        }

        byte[] keySetId = null;
        try {
            // For local content the returned keySetId is written to the keysetid file, so a later
            // run can restore the key without a license request.
            keySetId = cryptoSession.provideKeyResponse(keyResponseData);
            if (isLocalContent() && keySetId != null && (keySetId.length > 0)) {
                File keySetIdFile = getKeySetIdFile();
                Util.saveFile(keySetIdFile, keySetId);
            }
        } catch (Exception e) {
            Log.d(TAG, "Unable to provide KeyResponse", e);
            cryptoSession.closeSession();
            onLoadCompleted(STATUS_FAILED_LICENSE_ACQUISITION, e);
            return;
        }

        // Must be set before onLoadCompleted, or the session would be routed to onLoadFailed.
        completed = true;
        DrmSessionManagerImpl drmSessionManager = new DrmSessionManagerImpl(cryptoSession);
        onLoadCompleted(STATUS_LOADED_SUCCESSFULLY, drmSessionManager);
    }

    /**
     * The flag is set immediately, while the work itself is posted and so runs only after the
     * current initializeDrmCryptoSession call has returned on this thread.
     */
    private void startProvisioning() {
        Log.enter(TAG, "startProvisioning", "");

        if (isProvisioning) {
            Log.d(TAG, "startProvisioning: provisioning process is in process");
            return;
        }
        isProvisioning = true;

        handler.post(new Runnable() {
            @Override
            public void run() {
                MediaDrmCryptoSession cryptoSession = null;
                try {
                    // Obtain ProvisionRequest
                    cryptoSession = new MediaDrmCryptoSession(uuid);
                    ExoMediaDrm.ProvisionRequest provisionRequest = cryptoSession.getProvisionRequest();
                    if (provisionRequest == null) {
                        Log.d(TAG, "startProvisioning::run: No ProvisionRequest was provided");
                        isProvisioning = false;
                        onLoadCompleted(STATUS_ERROR_UNKNOWN, null);
                        return;
                    }

                    // Blocks the handler thread until the executor returns.
                    byte[] provisionResponse = licenseRequestExecutor.executeProvisionRequest(uuid, provisionRequest);
                    if (provisionResponse == null || provisionResponse.length == 0) {
                        throw new RuntimeException();
                    }

                    cryptoSession.provideProvisionResponse(provisionResponse);
                    Log.d(TAG, "startProvisioning::run: Provisioning was successful");

                    // Posted rather than called directly so that the finally block clears
                    // isProvisioning first; a direct call would hit the isProvisioning guard and
                    // return with no result.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            initializeDrmCryptoSession();
                        }
                    });
                } catch (Exception e) {
                    Log.d(TAG, "Failed to obtain ProvisionResponse", e);
                    onLoadCompleted(STATUS_FAILED_LICENSE_ACQUISITION, e);
                } finally {
                    if (cryptoSession != null) {
                        cryptoSession.closeSession();
                    }
                    isProvisioning = false;
                }
            }
        });
    }

    /**
     * Example: url "/data/video/stream.mpd" gives "/data/video/keysetid".
     */
    private File getKeySetIdFile() {
        File placeToStore = new File(url).getParentFile();
        File keySetIdFile = new File(placeToStore, FILENAME_KEYSETID);
        return keySetIdFile;
    }

    /**
     * Returns null for an empty file, one over MAX_BYTEBUFFER_LENGTH bytes, an IOException, or a
     * read that does not fill the buffer in a single call.
     */
    private static byte[] loadKeySetId(File file) {
        Log.enter(TAG, "loadKeySetId", "");

        byte[] keySetId = null;
        int fileLength = (int) file.length();
        if (fileLength != 0 && fileLength <= MAX_BYTEBUFFER_LENGTH) {
            keySetId = new byte[fileLength];
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(file);
                int size = fileLength;
                if (size == fis.read(keySetId, 0, size)) {
                    Log.d(TAG, "loadKeySetId: Load keySetId successfully");
                } else {
                    Log.d(TAG, "loadKeySetId: Could not load data");
                    keySetId = null;
                }
            } catch (IOException e) {
                Log.d(TAG, "loadKeySetId: Unable to load keySetId", e);
                keySetId = null;
            } finally {
                try {
                    if (fis != null) {
                        fis.close();
                    }
                } catch (IOException e) {
                }
            }
        } else {
            Log.d(TAG, "loadKeySetId: File size is incorrect: " + fileLength);
        }
        return keySetId;
    }

    /**
     * Only logs the message; every task in this class is posted as a Runnable, and Handler runs
     * those without calling handleMessage.
     */
    private void handleMessage(Message msg) {
        Log.enter(TAG, "handleMessage", "msg.what=" + msg.what + ", msg.arg1=" + msg.arg1
                + ", msg.arg2=" + msg.arg2 + ", msg.obj=" + msg.obj);

        int what = msg.what;
    }

    /**
     * Maps codes 0 to 4 to fixed names; any other value gives "STATE_UNKNOWN".
     */
    public static String stateToString(int state) {
        String stateStr = "STATE_UNKNOWN";
        switch (state) {
            case 0:
                stateStr = "STATE_RELEASED";
                break;
            case 1:
                stateStr = "STATE_ERROR";
                break;
            case 2:
                stateStr = "STATE_OPENING";
                break;
            case 3:
                stateStr = "STATE_OPENED";
                break;
            case 4:
                stateStr = "STATE_OPENED_WITH_KEYS";
                break;
            default:
                break;
        }
        return stateStr;
    }

    /**
     * Static, so keys can be released without a loader; it looks up the same keysetid location as
     * getKeySetIdFile and leaves the file itself in place.
     */
    public static void removeKeyForContent(String url) {
        Log.enter(TAG, "removeKeyForContent", "url=" + url);
        // Returns without action for an empty url, a missing keySetId file, or a keySetId that
        // cannot be loaded or has zero length. Errors from removeKeys are ignored.
        if (TextUtils.isEmpty(url) == true) {
            return;
        }

        File placeToStore = new File(url).getParentFile();
        File keySetIdFile = new File(placeToStore, FILENAME_KEYSETID);

        // check if we really have KeySetId ?
        if (keySetIdFile.exists() == false) {
            return;
        }

        byte[] keySetId = loadKeySetId(keySetIdFile);
        if (keySetId == null || keySetId.length == 0) {
            return;
        }

        try {
            MediaDrmCryptoSession.removeKeys(DashDrmConstants.WIDEVINE_UUID, keySetId);
        } catch (Exception e) {
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Implement Handler, WeakReference
    private class MyHandler extends WeakReferenceHandler<DashDrmLicenseLoader> {
        public MyHandler(DashDrmLicenseLoader ref, Looper looper) {
            super(ref, looper);
        }

        /**
         * Forwards messages to the loader only while the reference passed in is non-null.
         */
        @Override
        protected void handleMessage(Message msg, DashDrmLicenseLoader ref) {
            if (ref != null) {
                ref.handleMessage(msg);
            }
        }
    }
}
