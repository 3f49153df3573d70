/*
 * IOException subtype carrying a message for subtitle input that cannot be parsed.
 */
package jp.co.welnono.ulizaplayer.subtitle;

import java.io.IOException;

public class ParserException extends IOException {
	public ParserException(String message) {
		super(message);
	}
}
