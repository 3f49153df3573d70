/*
 * Maps an attribute string to a template kind by exact, case-sensitive match; null or any
 * unmatched text, such as "VAST3" or "vast4", yields UNKNOWN.
 */
package jp.co.welnono.videoads;

public enum AdTemplateType {
    UNKNOWN, VAST, VAST_1, VAST_2, VAST_3;

    public static AdTemplateType fromString(String attributeValue) {
        return (attributeValue == null) ? UNKNOWN
                : attributeValue.equals("vast") ? VAST
                : attributeValue.equals("vast1") ? VAST_1
                : attributeValue.equals("vast2") ? VAST_2
                : attributeValue.equals("vast3") ? VAST_3
                : UNKNOWN;
    }
}
