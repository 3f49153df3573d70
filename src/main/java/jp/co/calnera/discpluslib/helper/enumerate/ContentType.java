/*
 * Content kinds tied to the type strings that toString returns.
 */
package jp.co.calnera.discpluslib.helper.enumerate;

public enum ContentType {

    MOVIE("Movie"),
    MUSIC("Music"),
    BOOKLET("Book");

    private String id;

    ContentType(String id) {
        this.id = id;
    }

    /**
     * An overload, not Object.equals: compares the stored text exactly, e.g. MUSIC.equals("Music")
     * is true and null gives false.
     */
    public boolean equals(String value) {
        return this.id.toString().equals(value);
    }

    @Override
    public String toString() {
        return id;
    }
}
