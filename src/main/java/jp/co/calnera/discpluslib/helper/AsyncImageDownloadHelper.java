/*
 * Fetches images by numeric id and saves each one as the id plus an extension under the current
 * user's Images folder in the app files directory. doInBackground builds one GET request per id,
 * sending the stored PHPSESSID cookie when there is one. Each request is enqueued on OkHttp, so
 * the transfers and file writes run in OkHttp callbacks after doInBackground has already returned.
 * The extension comes from the response Content-Type, and responses of any other type are dropped.
 */
package jp.co.calnera.discpluslib.helper;

import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import jp.co.calnera.discpluslib.helper.api.APIHelper;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class AsyncImageDownloadHelper extends AsyncTask<Integer, Integer, Integer> {
    @Override
    protected Integer doInBackground(Integer... params) {

        final OkHttpClient client = new OkHttpClient();
        // The path relies on CurrentUserHelper's userNo. FileOutputStream does not create parent
        // folders, so the Images folder must already exist; CurrentUserHelper.save creates it
        // through DirectoryManager.createUserDir.
        final String savePath = ExtendedApplication.getFilesDirPath() + "/" + CurrentUserHelper.getInstance().getUserNo() + "/Images";
        Integer completeCount = 0;

        for (final Integer imgId : params) {
            final String imgPath = APIHelper.getImagePath(imgId);

            Request.Builder builder = new Request.Builder().url(imgPath).get();
            // An empty stored value means no Cookie header is added.
            String cookieVal = ExtendedApplication.getPreferencesString("PHPSESSID", "");
            if (!cookieVal.isEmpty()) {
                builder.addHeader("Cookie", "PHPSESSID=" + cookieVal);
            }
            Request request = builder.build();

            // enqueue returns at once and the callback runs on an OkHttp thread, so the loop only
            // schedules downloads.
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    e.printStackTrace();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {

                    // Failed or non-2xx responses are skipped without writing a file.
                    if (response == null || !response.isSuccessful()) {
                        return;
                    }

                    String contentType = response.header("Content-Type");
                    String ext = "";
                    // Only an exact match of these three types is mapped; for example, "image/png"
                    // gives ".png", and a value carrying extra parameters matches none.
                    if ("image/jpeg".equals(contentType)) {
                        ext = ".jpg";
                    } else if ("image/gif".equals(contentType)) {
                        ext = ".gif";
                    } else if ("image/png".equals(contentType)) {
                        ext = ".png";
                    }

                    // A response with no recognised type is closed and not saved.
                    if (ext == "") {
                        response.close();
                        return;
                    }

                    try {
                        InputStream in = response.body().byteStream();
                        // For example, id 42 with Content-Type image/png is written to
                        // savePath/42.png.
                        File file = new File(savePath, new String(imgId + ext));
                        if (file.exists()) {
                            file.delete();
                        }

                        // A missing folder or a write error raises an IOException, which the catch
                        // below swallows for that image only.
                        FileOutputStream fo = new FileOutputStream(file, false);
                        try {
                            int n;
                            byte buf[] = new byte[1024];

                            // Copies the body in 1024-byte chunks until read returns -1.
                            while ((n = in.read(buf, 0, 1024)) > -1) {
                                fo.write(buf, 0, n);
                            }
                        } finally {
                            fo.close();
                        }
                        in.close();
                    } catch (IOException e) {
                        // a failed image is skipped
                    } finally {
                        // The response is closed on every path that reaches the body, including
                        // failures.
                        response.close();
                    }
                }
            });
        }

        return completeCount;
    }

    @Override
    protected void onPostExecute(Integer result) {
        super.onPostExecute(result);
    }
}
