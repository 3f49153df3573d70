/*
 * Static helpers that turn a downloaded byte array into ad objects, one for VAST documents, which
 * yield Ads, and one for VMAP documents, which yield AdBreaks. Each wraps the bytes in an
 * in-memory stream, has the matching XML context validate it, runs the matching parser and appends
 * the results to the caller's list. Parse and validation problems come back as LoaderErrors codes
 * instead of exceptions, and the stream is closed in finally on every path.
 */
package jp.co.welnono.ulizaplayer.ads.loader;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import jp.co.welnono.ulizaplayer.utility.Log;
import jp.co.welnono.videoads.Ad;
import jp.co.welnono.videoads.AdBreak;
import jp.co.welnono.videoads.VideoAdsException;
import jp.co.welnono.videoads.xml.parsers.AdBreakParser;
import jp.co.welnono.videoads.xml.parsers.AdParser;
import jp.co.welnono.videoads.xml.parsers.IXmlContext;
import jp.co.welnono.videoads.xml.parsers.VastXmlContext;
import jp.co.welnono.videoads.xml.parsers.VmapXmlContext;

public class AdParseUtil {
    
    private static final String TAG = "AdParseUtil";

    public static int parseAdsFromVastContext(byte[] data, List<Ad> outList) {
        // Null or empty data, or a null list, throws instead of returning a code, so callers must
        // check first; AdPlaylistLoader skips the call when nothing was read.
        if (data == null || data.length == 0 || outList == null)
            throw new IllegalArgumentException();
        
        // Results are appended only on NO_ERROR, and the list is never cleared, so it keeps any
        // existing contents.
        int rtn = LoaderErrors.NO_ERROR;

        InputStream stream = null;

        try {
            final IXmlContext context = new VastXmlContext();
            stream = new ByteArrayInputStream(data);
            context.setStream(stream);
            int result = context.validate();

            // A validation result of 1 means no ad, and any other nonzero result becomes
            // ADS_UNKNOWN_ERROR.
            if (1 == result) {
                rtn = LoaderErrors.ADS_NO_AD;
            } else if (0 != result) {
                Log.d(TAG, "validate failed: " + result);
                rtn = LoaderErrors.ADS_UNKNOWN_ERROR;
            }
            else {
                final AdParser parser = new AdParser(context);
                final Ad[] abs = parser.parse();
                // For VAST an empty parse counts as an unknown error, while the VMAP variant below
                // treats it as no ad.
                if (abs == null || abs.length == 0) {
                    Log.d(TAG, "Return empty arrray from parser");

                    rtn = LoaderErrors.ADS_UNKNOWN_ERROR;
                }
                else {
                    for (Ad ab : abs) {
                        outList.add(ab);
                    }
                }
            }
        } catch (VideoAdsException e) {
            // Syntax errors map to ADS_SYNTAX_ERROR and schema errors to ADS_ILLEGAL_DATA; every
            // other reason, I/O included, becomes ADS_UNKNOWN_ERROR.
            switch (e.getReason()) {
            case VideoAdsException.REASON_XML_SYNTAX_ERROR:
                rtn = LoaderErrors.ADS_SYNTAX_ERROR;
                break;
            case VideoAdsException.REASON_XML_SCHEMA_ERROR:
                rtn = LoaderErrors.ADS_ILLEGAL_DATA;
                break;
            case VideoAdsException.REASON_UNKNOWN_IO_EXCEPTION:
                rtn = LoaderErrors.ADS_UNKNOWN_ERROR;
                break;
            default:
                rtn = LoaderErrors.ADS_UNKNOWN_ERROR;
                break;
            }
        } finally {
            // Close failures are ignored, since the stream only reads from memory.
            if (stream != null) {
                try {
                    stream.close();
                }
                catch (IOException e) {
                }
            }
        }

        return rtn;
    }
    
    /**
     * Same steps as the VAST variant, but uses the VMAP context and parser to produce ad breaks.
     */
    public static int parseAdsFromVmapContext(byte[] data, List<AdBreak> outList) {
        if (data == null || data.length == 0 || outList == null)
            throw new IllegalArgumentException();
        
        int rtn = LoaderErrors.NO_ERROR;

        InputStream stream = null;

        try {
            final IXmlContext context = new VmapXmlContext();
            stream = new ByteArrayInputStream(data);
            context.setStream(stream);
            int result = context.validate();

            if (1 == result) {
                rtn = LoaderErrors.ADS_NO_AD;
            } else if (0 != result) {
                rtn = LoaderErrors.ADS_UNKNOWN_ERROR;
            } else {
                final AdBreakParser parser = new AdBreakParser(context);
                final AdBreak[] abs = parser.parse();
                // An empty break list is reported as no ad, not as an error.
                if (abs == null || abs.length == 0) {
                    rtn = LoaderErrors.ADS_NO_AD;
                }
                else {
                    for (AdBreak ab : abs) {
                        outList.add(ab);
                    }
                }
            }
        } catch (VideoAdsException e) {
            switch (e.getReason()) {
            case VideoAdsException.REASON_XML_SYNTAX_ERROR:
                rtn = LoaderErrors.ADS_SYNTAX_ERROR;
                break;
            case VideoAdsException.REASON_XML_SCHEMA_ERROR:
                rtn = LoaderErrors.ADS_ILLEGAL_DATA;
                break;
            case VideoAdsException.REASON_UNKNOWN_IO_EXCEPTION:
                rtn = LoaderErrors.ADS_UNKNOWN_ERROR;
                break;
            default:
                rtn = LoaderErrors.ADS_UNKNOWN_ERROR;
                break;
            }
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                }
                catch (IOException e) {
                }
            }
        }

        return rtn;
    }
    

}
