/*
 * Loads images into ImageViews with Glide. A cached copy under the files directory at <user
 * number>/Images/<id>.<ext> is used first, and the server copy is the fallback. setWebImage shows
 * a progress bar while a download runs. setWebImageToDetail fills a banner view; when the banner
 * download fails, it loads the jacket image instead, crops a centred strip of it into the banner
 * and blurs it, and shows a default resource if the jacket also fails. Both loaders cast the
 * context to Activity and start nothing once it is finishing or destroyed. clearGlide pauses
 * requests and empties Glide's memory cache.
 */
package jp.co.calnera.discpluslib.utilities;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import jp.co.calnera.discpluslib.helper.CurrentUserHelper;
import jp.co.calnera.discpluslib.helper.ExtendedApplication;
import jp.co.calnera.discpluslib.helper.api.APIConstants;
import jp.co.calnera.discpluslib.helper.api.APIHelper;
import jp.wasabeef.blurry.Blurry;

public class GraphicUtil {

    /**
     * The context must be an Activity, because the code casts it to one.
     */
    public static void setWebImage(final Context context,
                                   final ImageView imgView,
                                   int imgId,
                                   final ProgressBar progressBar) {

        // Extensions are probed in this order and the first existing file wins. If both 12.png and
        // 12.jpg exist, 12.png is used.
        List<String> formats = Arrays.asList("png", "jpg", "gif");

        String fileName = ExtendedApplication.getFilesDirPath() + "/"
                + CurrentUserHelper.getInstance().getUserNo()
                + "/Images/" + imgId + ".";

        // An empty string means no local file was found.
        String fileFormat = "";
        for (int i = 0; i < formats.size(); i++) {
            File tmpFile = new File(fileName + formats.get(i));
            if (tmpFile.exists()) {
                fileFormat = formats.get(i);
                break;
            }
        }

        // Skips all work once the Activity is finishing or destroyed, so no request is started for
        // a screen that is going away.
        if (!((Activity) context).isFinishing() && !((Activity) context).isDestroyed()) {
            if (!fileFormat.equals("")) {
                // A local file loads without showing the spinner.
                progressBar.setVisibility(View.GONE);
                fileName = fileName + fileFormat;
                Glide.with(context)
                        .load(fileName)
                        .into(imgView);

            } else {
                progressBar.setVisibility(View.VISIBLE);
                // Network fallback: the image is requested from the API base URL by its id.
                String urlString = APIConstants.BASE_URL + "/api/image?imgid=" + imgId;
                Glide.with(context)
                        .load(urlString)
                        .listener(new RequestListener<String, GlideDrawable>() {
                            @Override
                            public boolean onException(Exception e, String s, Target<GlideDrawable> target, boolean b) {
                                // The spinner is hidden on failure as well as on success.
                                // Returning false still lets Glide apply its usual failure
                                // handling to the target.
                                progressBar.setVisibility(View.GONE);
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(GlideDrawable glideDrawable,
                                                           String s,
                                                           Target<GlideDrawable> target,
                                                           boolean b,
                                                           boolean b1) {

                                progressBar.setVisibility(View.GONE);
                                return false;
                            }
                        })
                        .into(imgView);
            }
        }
    }



    /**
     * The context must be an Activity. defaultId is a drawable resource that the banner shows when
     * neither the banner nor the jacket can be loaded.
     */
    public static void setWebImageToDetail(final Context context,
                                           final ImageView bannerView,
                                           final ImageView jacketView,
                                           int bannerId,
                                           final int jacketId,
                                           final int defaultId) {

        // Declared final so that the nested listener can reuse it to probe for the jacket file.
        final List<String> formats = Arrays.asList("png", "jpg", "gif");

        String fileName = ExtendedApplication.getFilesDirPath() + "/"
                + CurrentUserHelper.getInstance().getUserNo()
                + "/Images/" + bannerId + ".";

        String fileFormat = "";
        for (int i = 0; i < formats.size(); i++) {
            File tmpFile = new File(fileName + formats.get(i));
            if (tmpFile.exists()) {
                fileFormat = formats.get(i);
                break;
            }
        }

        if (!((Activity) context).isFinishing() && !((Activity) context).isDestroyed()) {
            if (!fileFormat.equals("")) {
                fileName = fileName + fileFormat;
                // A local banner makes the jacket fallback unnecessary, so the jacket view is
                // hidden.
                jacketView.setVisibility(View.GONE);
                Glide.with(context)
                        .load(fileName)
                        .into(bannerView);

            } else {
                String bannerImagePath = APIHelper.getImagePath(bannerId);

                RequestListener<String, GlideDrawable> bannerLoadListener = new RequestListener<String, GlideDrawable>() {
                    @Override
                    public boolean onException(Exception e, String s, Target<GlideDrawable> target, boolean b) {

                        // This callback runs after the download, when the Activity may already be
                        // gone, so the state is checked again.
                        if (!((Activity) context).isFinishing() && !((Activity) context).isDestroyed()) {
                            jacketView.setVisibility(View.VISIBLE);
                            // Builds the jacket's cached-file prefix. It shadows the outer banner
                            // fileName.
                            String fileName = ExtendedApplication.getFilesDirPath() + "/"
                                    + CurrentUserHelper.getInstance().getUserNo()
                                    + "/Images/" + jacketId + ".";

                            RequestListener jacketLoadListener = new RequestListener<String, GlideDrawable>() {
                                @Override
                                public boolean onException(Exception e, String s, Target<GlideDrawable> target, boolean b) {
                                    // The jacket failed as well, so the banner falls back to the
                                    // default resource.
                                    bannerView.setImageResource(defaultId);
                                    return false;
                                }

                                @Override
                                public boolean onResourceReady(GlideDrawable glideDrawable,
                                                               String s,
                                                               Target<GlideDrawable> target,
                                                               boolean b,
                                                               boolean b1) {

                                    // An animated jacket contributes its first frame.
                                    Bitmap bitmap = glideDrawable instanceof GifDrawable
                                            ? ((GifDrawable) glideDrawable).getFirstFrame()
                                            : ((GlideBitmapDrawable) glideDrawable).getBitmap();
                                    // The crop is centred with an aspect ratio of 320:150. For a
                                    // 460x460 jacket, the width is 460/1.4375 = 320 and the height
                                    // is 320/320*150 = 150, with x offset (460-320)/2 = 70 and y
                                    // offset (460-150)/2 = 155.
                                    int bitmapWidth = bitmap.getWidth();
                                    int bitmapHeight = bitmap.getHeight();

                                    final float jacketUpperRatio = 1.4375f;
                                    float trimedWidth = bitmapWidth / jacketUpperRatio;
                                    float trimedHeight = trimedWidth / 320f * 150f;
                                    float t = (bitmapWidth - trimedWidth) * 0.5f;
                                    float l = (bitmapHeight - trimedHeight) * 0.5f;
                                    // t is passed as the x offset and l as the y offset. The float
                                    // values are truncated to int.
                                    Bitmap trimedBitmao = Bitmap.createBitmap(bitmap,
                                            (int) t,
                                            (int) l,
                                            (int) trimedWidth,
                                            (int) trimedHeight);
                                    bannerView.setImageBitmap(trimedBitmao);


                                    // Posting delays the blur until the view has handled the new
                                    // bitmap, because Blurry captures the view's current drawing
                                    // and writes the blurred result back into the same view.
                                    bannerView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            final int radius = 7;
                                            final int sampling = 7;
                                            Blurry.with(context)
                                                    .radius(radius)
                                                    .sampling(sampling)
                                                    .async()
                                                    .capture(bannerView)
                                                    .into(bannerView);
                                        }
                                    });
                                    // Returning false lets Glide also put the jacket into
                                    // jacketView.
                                    return false;
                                }
                            };

                            // Looks for a cached jacket file using the same extension order as the
                            // banner.
                            String fileFormat = "";
                            for (int i = 0; i < formats.size(); i++) {
                                File tmpFile = new File(fileName + formats.get(i));
                                if (tmpFile.exists()) {
                                    fileFormat = formats.get(i);
                                    break;
                                }
                            }

                            if (!fileFormat.equals("")) {
                                fileName = fileName + fileFormat;
                                Glide.with(context)
                                        .load(fileName)
                                        .listener(jacketLoadListener)
                                        .into(jacketView);
                                // Returning false lets Glide go on with its usual failure handling
                                // for the banner target.
                                return false;

                            } else {
                                String jacketImagePath = APIHelper.getImagePath(jacketId);
                                Glide.with(context)
                                        .load(jacketImagePath)
                                        .listener(jacketLoadListener)
                                        .into(jacketView);
                                // Returning true marks the banner failure as handled, so Glide
                                // leaves the banner target untouched while the jacket downloads.
                                return true;
                            }
                        }
                        // The Activity is gone, so the failure is consumed and nothing more is
                        // loaded.
                        return true;
                    }

                    @Override
                    public boolean onResourceReady(GlideDrawable glideDrawable,
                                                   String s,
                                                   Target<GlideDrawable> target,
                                                   boolean b,
                                                   boolean b1) {

                        // The banner loaded from the server, so the jacket view stays hidden.
                        jacketView.setVisibility(View.GONE);
                        return false;
                    }
                };

                Glide.with(context)
                        .load(bannerImagePath)
                        .listener(bannerLoadListener)
                        .into(bannerView);

            }
        }
    }

    /**
     * Pauses the requests tied to this Activity and frees Glide's memory cache. The requests stay
     * paused until something resumes them.
     */
    public static void clearGlide(Activity activity) {
        Glide.with(activity).pauseRequests();
        Glide.get(activity).clearMemory();
    }
}
