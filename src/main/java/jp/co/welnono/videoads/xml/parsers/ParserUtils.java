package jp.co.welnono.videoads.xml.parsers;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ParserUtils {
    public static final String OFFSET_TIME_REGEXP = "\\d{2}:[0-5]\\d:[0-5]\\d";

    /**
     * Returns milli second for an offset time string
     *
     * @param time time string in the form "HH:MM:SS"
     * @return milli second (0 or positive value if the time is matched with regular expression "\\d{2}:[0-5]\\d:[0-5]\\d", otherwise -1)
     */
    public static int getOffsetMilliSecondFromString(String time) {
        int rtn = -1;
        Pattern pattern = Pattern.compile(OFFSET_TIME_REGEXP);
        Matcher matcher = pattern.matcher(time);
        // find() accepts a match anywhere, so "00:01:30.500" gives 90000 and drops the fraction;
        // "01:02:03" gives 3723000. The maximum, 359999000, fits in an int.
        if (matcher.find()) {
            rtn = 0;
            String[] params = matcher.group().split(":");
            rtn += Integer.parseInt(params[0]) * 60 * 60;
            rtn += Integer.parseInt(params[1]) * 60;
            rtn += Integer.parseInt(params[2]);
            rtn *= 1000;
        }
        return rtn;
    }
}
