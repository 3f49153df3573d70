/*
 * Sends DRM provisioning and key requests over HTTP POST as DashDrmLicenseLoader's
 * LicenseRequestExecutor. For a key request, it first fetches a ticket through LicenseController
 * when one is needed and missing, and stores it in the shared Params. It then builds the license
 * URL with ticket, stream id and PSSH query parameters, posts the key request body and strips a
 * 4-byte status from the reply. Both request paths go through doPost, which turns transport errors
 * and non-200 statuses into MediaDrmRequestFailedException.
 */
package jp.co.welnono.ulizaplayer.mediadrm;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Base64;

import com.google.android.exoplayer2.drm.ExoMediaDrm;
import com.google.android.exoplayer2.extractor.mp4.PsshAtomUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.UUID;

import jp.co.welnono.ulizaplayer.net.HttpTraffic;
import jp.co.welnono.ulizaplayer.net.HttpUnauthorizedException;
import jp.co.welnono.ulizaplayer.net.WebApiHelper;
import jp.co.welnono.ulizaplayer.utility.Log;

/**
 * ライセンスサーバーへのKeyRequest/ProvisionRequestの送信を行う。
 */
@TargetApi(Build.VERSION_CODES.KITKAT)
public class WidevineMediaDrmRequestExecutor
    implements DashDrmLicenseLoader.LicenseRequestExecutor {
    /**
     * Thrown when the ticket fetch fails, so callers can tell ticket failures apart from license
     * failures.
     */
    public static class TicketAcquisitionFailedException extends MediaDrmRequestFailedException {
        /**
         * コンストラクタ
         *
         * @param message Detail message for this Exception
         */
        public TicketAcquisitionFailedException(String message, Throwable error) {
            super(message, error);
        }
    }

    /**
     * Settings supplied by the caller. acquireTicket fills in ticket, and later key requests on
     * the same Params reuse it.
     */
    public static class Params {
        public String licenseServerUrl;
        public String ticket;

        public String ticketApi;
        public String videoId;
        public boolean needTicketAcquisition;

        @Override
        public String toString() {
            // The ticket is masked so that logging params, as executeKeyRequest does, does not
            // write it out.
            return "Params{" +
                    "licenseServerUrl='" + licenseServerUrl + '\'' +
                    ", ticket='" + (ticket == null ? null : "****") + '\'' +
                    ", ticketApi='" + ticketApi + '\'' +
                    ", videoId='" + videoId + '\'' +
                    ", needTicketAcquisition=" + needTicketAcquisition +
                    '}';
        }
    }

    private static final String TAG = WidevineMediaDrmRequestExecutor.class.getSimpleName();
    private static final String QUERY_NAME_PSSH = "pssh";
    private static final String QUERY_NAME_OTT = "optdata";
    private static final String QUERY_NAME_STREAMID = "streamid";

    private final Context context;
    private final Params params;

    public WidevineMediaDrmRequestExecutor(Context context, Params params) {
        this.context = context;
        this.params = params;
    }

    @Override
    public byte[] executeProvisionRequest(UUID uuid, ExoMediaDrm.ProvisionRequest request) throws MediaDrmRequestFailedException {
        Log.enter(TAG, "executeProvisionRequest", "");

        String url = new StringBuilder()
                .toString();

        byte[] response = null;
        // Without a default URL nothing is sent and null is returned. Otherwise the request data
        // is appended as a signedRequest query value and the POST carries no body. The parameter
        // is joined with '&', so the default URL is expected to already hold a query.
        if (request != null && !TextUtils.isEmpty(request.getDefaultUrl())) {
            url = request.getDefaultUrl();
            if (request.getData() != null && request.getData().length > 0) {
                url += "&signedRequest=" + new String(request.getData());
            }

            Log.d(TAG, "executeProvisionRequest: URL=" + url);
            response = doPost(url, null, null);
        } else {
            Log.d(TAG, "executeProvisionRequest: request is empty, or defaultUrl is empty");
        }

        return response;
    }

    @Override
    public byte[] executeKeyRequest(UUID uuid, ExoMediaDrm.KeyRequest request, byte[] pssh)
            throws MediaDrmRequestFailedException {
        Log.enter(TAG, "executeKeyRequest", "params=" + params);

        if (params == null || TextUtils.isEmpty(params.licenseServerUrl)) {
            throw new MediaDrmRequestFailedException("Invalid params, abandon executeKeyRequest");
        }

        // A ticket is fetched only while params.ticket is empty; after a success it is set, so
        // later key requests skip this.
        if (TextUtils.isEmpty(params.ticket) && params.needTicketAcquisition) {
            try {
                acquireTicket();
            } catch (IOException e) {
                throw new TicketAcquisitionFailedException(e.getMessage(), e);
            }
        }

        Uri.Builder uriBuilder = Uri.parse(params.licenseServerUrl).buildUpon();

        byte[] data = request.getData();
        Log.d(TAG, "KeyRequest data: " + data.length);

        // Ticket
        if (!TextUtils.isEmpty(params.ticket)) {
            Log.d(TAG, "Set ticket in query");
            uriBuilder.appendQueryParameter(QUERY_NAME_OTT, params.ticket);
        }
        // Each parameter is added only when non-empty, so a missing ticket or video id simply
        // omits optdata or streamid.
        if (!TextUtils.isEmpty(params.videoId)) {
            Log.d(TAG, "Set videoid as streamid in query: " + params.videoId);
            uriBuilder.appendQueryParameter(QUERY_NAME_STREAMID, params.videoId);
        }
        // PSSH
        if (pssh != null  && pssh.length > 0) {
            // PSSHボックスでなければPSSHボックスに包む
            UUID psshUuid = PsshAtomUtil.parseUuid(pssh);
            // parseUuid returns null when the bytes are not a PSSH box. In that case they are
            // wrapped in a box for this scheme's uuid, then Base64-encoded without line breaks so
            // the value fits in one query parameter.
            if (psshUuid == null) {
                pssh = PsshAtomUtil.buildPsshAtom(uuid, pssh);
            }
            String psshBase64 = Base64.encodeToString(pssh, Base64.NO_WRAP);
            Log.d(TAG, "Set pssh in query: " + psshBase64);
            uriBuilder.appendQueryParameter(QUERY_NAME_PSSH, psshBase64);
        }

        Log.d(TAG, "LicenseRequest URL: " + params.licenseServerUrl);

        // The map is empty, so no extra headers are sent with the key request.
        HashMap<String, String> requestProperties = new HashMap<>();
        byte[] response = doPost(uriBuilder.build().toString(), requestProperties, data);
        if (response == null || response.length == 0) {
            Log.d(TAG, "LicenseRequest was successful, but no data was obtained");
            throw new MediaDrmRequestFailedException("No license response was obtained from Server");
        }
        if (response.length < 4) {
            Log.d(TAG, "LicenseRequest was successful, but data was unexpected length: len=" + response.length);
            throw new MediaDrmRequestFailedException("License response is in illegal format");
        }

        // 先頭4バイトがライセンスステータス、残りがライセンスデータ
        ByteBuffer responseBuffer = ByteBuffer.wrap(response);
        // ByteBuffer reads big-endian, so bytes 00 00 00 01 give status 1, the only accepted
        // value. The license is everything after those four bytes. For example, a 260-byte reply
        // with status 1 returns 256 bytes, while a 4-byte reply with status 1 throws.
        long licenseStatus = (long) responseBuffer.getInt();
        if (licenseStatus != 1) {
            Log.d(TAG, "LicenseRequest was successful, but license status was not OK: licenseStatus=" + licenseStatus);
            throw new MediaDrmRequestFailedException("License request was failed: licenseStatus=" + licenseStatus);
        }

        if (responseBuffer.remaining() == 0) {
            Log.d(TAG, "LicenseRequest was successful, but no License data was obtained");
            throw new MediaDrmRequestFailedException("No license data was obtained");
        }

        byte[] buf = new byte[responseBuffer.remaining()];
        responseBuffer.get(buf);

        return buf;
    }

    private byte[] doPost(@NonNull String url,
                          @Nullable HashMap<String, String> requestProperties,
                          @Nullable byte[] postR) throws MediaDrmRequestFailedException {

        // Each call uses a new HttpTraffic, and sendRequestSync blocks until a response or an
        // error has been recorded.
        HttpTraffic httpTraffic = new HttpTraffic();

        httpTraffic.url = url;
        httpTraffic.method = "POST";
        httpTraffic.requestData = postR;
        httpTraffic.requestContentType = "text/plain; charset=UTF-8";

        if(requestProperties!=null) {
            httpTraffic.additionalHeaders.putAll(requestProperties);
        }

        httpTraffic.sendRequestSync();

        // Transport failures recorded in httpTraffic.e are wrapped, with the original kept as the
        // cause.
        if (httpTraffic.e != null) {
            Log.d(TAG,"Exception caught while connecting",httpTraffic.e);
            throw new MediaDrmRequestFailedException("Exception caught while connecting",httpTraffic.e);
        }

        int statusCode = httpTraffic.statusCode;
        if (statusCode == HttpURLConnection.HTTP_OK) {
            Log.d(TAG, "doPost: request was successful");
            WebApiHelper.dumpHttpResponseHeaders(TAG, httpTraffic.responseHeaders);

            byte[] buf = httpTraffic.getResponseData();

            if (buf.length == 0) {
                throw new MediaDrmRequestFailedException("No license response was obtained from Server");
            }

            Log.d(TAG, "doPost: Response data length=" + buf.length);
            return buf;
        } else if (statusCode == 401) {
            throw new MediaDrmRequestFailedException("License request was failed, statusCode=" + statusCode, new HttpUnauthorizedException());
        }

        throw new MediaDrmRequestFailedException("License request was failed, statusCode=" + statusCode);
    }

    private void acquireTicket() throws IOException {
        Log.enter(TAG, "acquireTicket", "");

        String ticketApi = params.ticketApi;
        String videoId = params.videoId;

        // With no ticket API the method returns quietly, and the key request proceeds without a
        // ticket.
        if (TextUtils.isEmpty(ticketApi)) {
            Log.d(TAG, "acquireTicket: No ticketApi was specified");
            return;
        }

        Log.d(TAG, "acquireTicket: param{ticketApi=" + ticketApi + ", videoId=" + videoId + "}");

        // チケット問い合わせ処理
        LicenseController controller = new LicenseController(context, ticketApi, videoId);
        controller.sendRequestSync();
        String ticket = controller.ticket;
        // Errors recorded by LicenseController, including the 401 case, are rethrown here;
        // executeKeyRequest wraps them in TicketAcquisitionFailedException.
        if (controller.e != null) {
            throw (IOException) controller.e;
        }

        // A non-200 status leaves the ticket empty. params.ticket then stays unchanged, and the
        // key request goes on without optdata.
        if (TextUtils.isEmpty(ticket)) {
            Log.d(TAG, "acquireTicket: Ticket request failed");
        } else {
            Log.d(TAG, "acquireTicket: acquire Ticket successfully");
            params.ticket = ticket;
        }
    }

    /**
     * Reads the whole stream into memory in 10 KiB chunks and closes it in finally, even when
     * reading throws.
     */
    private byte[] getResponseData(HttpURLConnection urlConnection) throws IOException {
        InputStream inputStream = null;
        try {
            inputStream = urlConnection.getInputStream();

            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[10 * 1024];
            int length;
            while ((length = inputStream.read(buffer)) != -1) {
                byteArrayOutputStream.write(buffer, 0, length);
            }
            return byteArrayOutputStream.toByteArray();
        } finally {
            if (inputStream != null) {
                inputStream.close();
            }
        }
    }
}
