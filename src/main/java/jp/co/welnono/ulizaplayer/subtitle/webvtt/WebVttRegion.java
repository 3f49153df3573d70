/*
 * Immutable value holding the settings of one WebVTT REGION block: id, width, line count, the two
 * anchor points as separate X and Y floats, and scroll mode. The nested Builder collects settings
 * one key at a time while parsing and produces the region with build. Unset builder fields default
 * to 3 lines, NONE scroll, a null id and zero for every width and anchor value.
 */
package jp.co.welnono.ulizaplayer.subtitle.webvtt;

/**
 * WebVTTのRegionを取り扱う
 *
 * [memo]
 * Region設定のkeyと対応するフィールド
 * id -> String id;
 * width -> float width;
 * lines -> int lines;
 * regionanchor -> float regionanchorX, regionanchorY;
 * viewportanchor -> float viewportanchorX, viewportanchorY;
 * scroll -> Scroll scroll;
 */
public class WebVttRegion {

    public final int lines;
    public final float width;

    public final String id;
    // regionanchorのXとYをまとめた
    public final float regionanchorX;
    public final float regionanchorY;
    // viewportanchor
    public final float viewportanchorX;
    public final float viewportanchorY;

    /**
     * Only NONE and UP exist; the parser maps the value "up" to UP and leaves NONE for anything
     * else.
     */
    public final Scroll scroll;

    /**
     * The parameter order (id first) differs from the field declaration order, so callers must
     * match this signature rather than the field list.
     */
    public WebVttRegion(String id, int lines, float width,
                        float regionanchorX, float regionanchorY,
                        float viewportanchorX,float viewportanchorY,
                        Scroll scroll) {
        this.lines = lines;
        this.width = width;
        this.id = id;
        this.regionanchorX = regionanchorX;
        this.regionanchorY = regionanchorY;
        this.viewportanchorX = viewportanchorX;
        this.viewportanchorY = viewportanchorY;
        this.scroll = scroll;
    }

    /**
     * scroll設定の値
     */
    public enum Scroll {
        NONE,
        UP;
    }

    /**
     * 設定可能な値
     * 1. id --> String
     * 2. width --> %指定
     * 3. lines --> 行数
     * 4. regionanchor, viewportanchor --> %指定
     * 5. scroll --> Scroll
     */
    public static class Builder{
        /**
         * Applied when no "lines" setting is read.
         */
        private static final int DEFAULT_LINE_NUMBER = 3;

        private String id;
        private int lines = DEFAULT_LINE_NUMBER;

        /**
         * Holds whatever WebVttParserUtil.parsePercentage returned for the width setting; 0 if
         * none was read.
         */
        private float width;

        private float regionanchorX;
        private float regionanchorY;

        private float viewportanchorX;
        private float viewportanchorY;

        private Scroll scroll = Scroll.NONE;

        public void setWidth(float width){
            this.width = width;
        }

        public void setLine(int line){
            // Fills the lines field, despite the singular method name.
            this.lines = line;
        }

        /**
         * Can be called more than once; each call copies the current builder values into a new
         * region.
         */
        public WebVttRegion build(){
            return new WebVttRegion(id, lines, width,
                    regionanchorX, regionanchorY,
                    viewportanchorX, viewportanchorY,
                    scroll);
        }

        public void setId(String id){
            this.id = id;
        }

        public void setRegionanchorX(float regionanchorX) {
            this.regionanchorX = regionanchorX;
        }

        public void setRegionanchorY(float regionanchorY) {
            this.regionanchorY = regionanchorY;
        }

        public void setViewportanchorX(float viewportanchorX) {
            this.viewportanchorX = viewportanchorX;
        }

        public void setViewportanchorY(float viewportanchorY) {
            this.viewportanchorY = viewportanchorY;
        }

        public void setScroll(Scroll scroll) {
            this.scroll = scroll;
        }
    }

}
