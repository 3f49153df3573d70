package jp.co.welnono.ulizaplayer.subtitle;

import android.text.Layout;

/**
 * One subtitle cue. index can be reassigned after construction; text and alignment are fixed.
 */
public class Cue {
    /**
     * The index of the {@link Cue}.
     */
    public int index;

    /**
     * The text of the {@link Cue}.
     */
    public final CharSequence text;

    /**
     * The alignment of the {@link Cue} when laid out in its "window", or null if the cue's displace
     * is governed by a style.
     */
    public final Layout.Alignment textAlignment;

    public Cue(int index, CharSequence text,  Layout.Alignment textAlignment) {
        this.index = index;
        this.text = text;
        this.textAlignment = textAlignment;
    }

    /**
     * The default cue has empty text and no alignment, so toString on it never dereferences null.
     */
    public Cue() {
        this.index = 0;
        this.text = "";
        this.textAlignment = null;
    }

    @Override
    public String toString() {
        return this.text.toString();
    }


    @Override
    public boolean equals(Object object) {
        // Only text and alignment are compared, so two cues with the same text at different
        // indexes are equal.
        if (object == null || !(object instanceof Cue)) {
            return false;
        }
        if(this.text == null && ((Cue)object).text != null)return false;
        if(this.text != null && !this.text.equals(((Cue)object).text))return false;
        if(this.textAlignment == null && ((Cue)object).textAlignment != null)return false;
        if(this.textAlignment != null && !this.textAlignment.equals(((Cue)object).textAlignment))return false;

        return true;
    }
}
