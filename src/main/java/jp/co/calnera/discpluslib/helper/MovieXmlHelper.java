/*
 * Reads a movie XML file with Android's pull parser in a single forward pass and returns one
 * string map per FILE element, in document order. A START_TAG for FILE opens a new map, and child
 * PATH, SIZE or HASH tags fill it. The matching END_TAG appends the map to the result list.
 */
package jp.co.calnera.discpluslib.helper;

import android.util.Xml;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.calnera.discpluslib.helper.exception.DPException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class MovieXmlHelper {
    private static final String TAG = "XmlHelper";

    /**
     * Builds one map per FILE element, matching tag names case-insensitively. "type" comes from
     * the Type attribute, and "path", "size" and "hash" come from child elements. A missing child
     * leaves its key absent. A missing file, a parse error or an I/O error throws DPException 309,
     * the code DetailRegBlock reports.
     */
    public static List<Map<String, String>> parseXml(String filePath) throws DPException{
        List<Map<String, String>> parsedFile = new ArrayList<>();
        FileInputStream inputStream = null;

        try {
            XmlPullParser pullParser = Xml.newPullParser();
            inputStream = new FileInputStream(filePath);
            pullParser.setInput(inputStream, "UTF-8");
            int eventType = pullParser.getEventType();
            Map<String, String> movieFile = null;

            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        // START_DOCUMENT is the first event, so replacing the list here loses
                        // nothing already collected.
                        parsedFile = new ArrayList<>();
                        break;
                    case XmlPullParser.START_TAG:
                        String tag = pullParser.getName();
                        if (tag.equalsIgnoreCase("FILE")) {
                            movieFile = new HashMap<>();
                            // If the Type attribute is absent, getAttributeValue returns null, so
                            // "type" is still present as a key but holds null.
                            movieFile.put("type", pullParser.getAttributeValue(null, "Type"));
                        }else if(null != movieFile){
                            if (tag.equalsIgnoreCase("PATH")) {
                                // nextText leaves the parser on the child's END_TAG, so the next()
                                // below continues after it; a child holding nested tags makes
                                // nextText throw, which becomes code 309.
                                movieFile.put("path", pullParser.nextText());
                            }else if (tag.equalsIgnoreCase("SIZE")) {
                                movieFile.put("size", pullParser.nextText());
                            }else if (tag.equalsIgnoreCase("HASH")) {
                                movieFile.put("hash", pullParser.nextText());
                            }
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        if (pullParser.getName().equalsIgnoreCase("FILE") && null != movieFile) {
                            parsedFile.add(movieFile);
                        }
                        break;
                    default:
                        break;
                }
                // Advances to the next event; text, comments and other events fall through the
                // default case unchanged.
                eventType = pullParser.next();
            }
        }catch (XmlPullParserException e){
            e.printStackTrace();
            throw new DPException("309");
        }catch (FileNotFoundException e){
            e.printStackTrace();
            throw new DPException("309");
        }catch (IOException e2){
            e2.printStackTrace();
            throw new DPException("309");
        }finally {
            // A close failure is only logged, so the list already built is still returned.
            if (null != inputStream) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return parsedFile;
    }

}
