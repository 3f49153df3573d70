/*
 * Maps each repeat mode to a fixed integer id so it can be stored as a number and restored.
 */
package jp.co.calnera.discpluslib.helper.enumerate;

/**
 * 楽曲リピート状態
 */
public enum AudioRepeatState {

    NONE(0),
    ALL(1),
    ONE(2);

    private final int id;

    AudioRepeatState(int id) {
        this.id = id;
    }

    public final int getId() {
        return id;
    }

    /**
     * Searches values() in order; an unknown id falls back to NONE instead of null, e.g. state(5)
     * returns NONE.
     */
    public static AudioRepeatState state(int id) {
        AudioRepeatState [] list = AudioRepeatState.values();
        for (AudioRepeatState val: list) {
            if (id == val.getId()) {
                return val;
            }
        }
        return AudioRepeatState.NONE;
    }
}
