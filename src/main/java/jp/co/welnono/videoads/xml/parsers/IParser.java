package jp.co.welnono.videoads.xml.parsers;

import jp.co.welnono.videoads.VideoAdsException;

/**
 * Parses the elements at the current position of an IXmlContext into model objects.
 *
 * @param <T> the model type
 */
public interface IParser<T> {

    T[] parse(Object... params) throws VideoAdsException;
}
