/*
 * Turns a subtitle stream into a queryable ISubtitle, or throws ParserException.
 */
package jp.co.welnono.ulizaplayer.subtitle;

import java.io.InputStream;

public interface ISubtitleParser {
	public ISubtitle parse(InputStream inputStream) throws ParserException;
}
