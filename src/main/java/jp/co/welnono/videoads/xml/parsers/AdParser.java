/*
 * Turns a VAST document, read through the shared pull parser in mXmlContext, into an array of Ad
 * objects. AdParser walks the events itself from a VAST or Ad start tag to the closing VAST tag.
 * It fills one Ad.Builder per Ad element and passes Linear, CompanionAds and Extensions subtrees
 * to LinearAdParser, CompanionAdsParser and ExtensionsParser on that same parser. Those parsers
 * consume their subtree and leave the parser where this loop carries on. Per-Ad state (builder,
 * creatives, creative attributes) lives in locals that are reset when each Ad closes.
 */
package jp.co.welnono.videoads.xml.parsers;

import android.text.TextUtils;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jp.co.welnono.ulizaplayer.utility.Log;
import jp.co.welnono.videoads.Ad;
import jp.co.welnono.videoads.CompanionAds;
import jp.co.welnono.videoads.LinearAd;
import jp.co.welnono.videoads.NonLinearAds;
import jp.co.welnono.videoads.VideoAdsException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Ad element parser
 */
public class AdParser extends ParserBase implements IParser<Ad> {

	private static final String TAG = AdParser.class.getSimpleName();

	/**
	 * Collects the creatives of the Ad being read, from the Creatives start tag until the Ad end
	 * tag. It is set back to null after each Ad, so the next Ad may have its own Creatives.
	 * NonLinearAds content is skipped, so nonLinearAds stays null here.
	 */
	class CreativesType {
		LinearAd linearAd = null;
		NonLinearAds nonLinearAds = null;
		CompanionAds companionAds = null;
	}

	/**
	 * Attributes of the latest Creative element, replaced at each Creative start tag and handed to
	 * the Linear and CompanionAds sub-parsers. CompanionAdsParser reads these fields directly.
	 */
	class CreativeParams {
		String identifier = null;
		int sequence = 0;
		String adIdentifier = null;
		String apiFramework = null;
	}

	public AdParser(IXmlContext vastDoc) throws VideoAdsException {
		super(vastDoc);
	}

	@Override
	public Ad[] parse(Object... params) throws VideoAdsException {
		Log.enter(TAG, "parse", "");

		List<Ad> ads = null;

		try {
			if (null == mXmlContext || (null == mXmlContext.getParser())) {
				throw new VideoAdsException(
						"VAST XML Context was not set or Parser was not initialized");
			}

			XmlPullParser parser = mXmlContext.getParser();

			// Reading starts at the parser's current event, so the caller must leave it on the
			// start tag of VAST or Ad in the root namespace. Any other position is rejected before
			// anything is read.
			if (TextUtils.isEmpty(parser.getName())
					|| !parser.getNamespace().equals(mXmlContext.getRootElementNamespace())
					|| (!parser.getName().equals("VAST") && !parser.getName().equals("Ad"))
					|| parser.getEventType() != XmlPullParser.START_TAG) {
				throw new VideoAdsException("Any parameters are illegal");
			}

			ads = new ArrayList<Ad>();
			Ad.Builder adBuilder = null;
			CreativesType creativesType = null;
			CreativeParams creativeParams = null;
			int eventType = parser.getEventType();
			boolean isAdEnd = false;
			boolean isAdpods = false;
			boolean isWrapperAd = false;
			// The loop ends only at the end tag of VAST. Every branch must leave the parser on an
			// event that the next() call at the bottom can move past.
			while (!isAdEnd) {
				switch (eventType) {
				case XmlPullParser.START_TAG:
					if (parser.getNamespace().equals(mXmlContext.getRootElementNamespace())) {
						if (parser.getName().equals("Ad")) {
							// A builder still present means the previous Ad has not reached its
							// end tag, so an Ad element is opening inside another.
							if (adBuilder != null) {
								throw new VideoAdsException(
										"Syntax Error: InLine/Wrapper might be nested",
										1002);
							}
							adBuilder = new Ad.Builder();
							isWrapperAd = false;
							// set parameters of <Ad></Ad>
							for (int i = 0; i < parser.getAttributeCount(); i++) {
								if (parser.getAttributeName(i).equals("id")) {
									adBuilder.setIdentifier(parser.getAttributeValue(i));
								} else if (parser.getAttributeName(i).equals("sequence")) {
									// A non-numeric sequence throws NumberFormatException out of
									// parse unwrapped. Once any Ad has a sequence, isAdpods stays
									// true for the rest of the document.
									adBuilder.setSequence(Integer.valueOf(parser.getAttributeValue(
											i)));
									isAdpods = true;
								}
							}
						} else if (parser.getName().equals("InLine")) {
							// ready for InLine
						} else if (parser.getName().equals("Wrapper")) {
							// ignore Wrapper(Extensions in Wrapper will not be able to set Ad)
							isWrapperAd = true;
						} else {
							// nextText leaves the parser on the element's end tag, so the loop's
							// next() moves past the whole element.
							if (parser.getName().equals("AdSystem")) {
								adBuilder.setAdSystem(parser.nextText());
							} else if (parser.getName().equals("AdTitle")) {
								adBuilder.setAdTitle(parser.nextText());
							} else if (parser.getName().equals("Description")) {
								adBuilder.setDescription(parser.nextText());
							} else if (parser.getName().equals("Advertiser")) {
								adBuilder.setAdvertiser(parser.nextText());
							} else if (parser.getName().equals("Pricing")) {
								// not to do anything
							} else if (parser.getName().equals("Survey")) {
								// URI.create only checks syntax. A malformed Survey, Error or
								// Impression URI is logged and dropped, and the Ad is still built.
								String uri = parser.nextText().trim();
								try {
									URI.create(uri);
									adBuilder.setSurvey(uri);
								} catch (IllegalArgumentException e) {
									Log.w(TAG, "Survey was ignored: " + uri);
									// not error
								}
							} else if (parser.getName().equals("Error")) {
								String uri = parser.nextText().trim();
								try {
									URI.create(uri);
									adBuilder.addErrorTracking(uri);
								} catch (IllegalArgumentException e) {
									Log.w(TAG, "Error was ignored: " + uri);
									// not error
								}
							} else if (parser.getName().equals("Impression")) {
								String uri = parser.nextText().trim();
								try {
									URI.create(uri);
									adBuilder.addImpressionTracking(uri);
								} catch (IllegalArgumentException e) {
									Log.w(TAG, "Impression was ignored: " + uri);
									// not error
								}
							} else if (parser.getName().equals("VASTAdTagURI")) {
								String uri = parser.nextText().trim();
								try {
									URI.create(uri);
									adBuilder.setSecondaryUri(uri);
								} catch (IllegalArgumentException e) {
									// Unlike the tracking URIs, a malformed VASTAdTagURI aborts
									// the whole parse with code 1002.
									throw new VideoAdsException("VASTAdTagURI URI (" + uri
											+ ") is not valid", e, 1002);
								}
							} else if (parser.getName().equals("Creatives")) {
								if (creativesType != null) {
									throw new VideoAdsException(
											"Syntax Error: Multiple Creatives in single Ad were found",
											1002);
								}
								creativesType = new CreativesType();
							} else if (parser.getName().equals("Creative")) {
								creativeParams = new CreativeParams();
								// set parameters of <Creative></Creative>
								for (int i = 0; i < parser.getAttributeCount(); i++) {
									if (parser.getAttributeName(i).equals("id")) {
										creativeParams.identifier = parser.getAttributeValue(i);
									} else if (parser.getAttributeName(i).equals("sequence")) {
										creativeParams.sequence = Integer.valueOf(parser.getAttributeValue(i));
									} else if (parser.getAttributeName(i).equalsIgnoreCase("AdID")) {
										// AdID (matched in any case) writes the same field as id,
										// so whichever of the two attributes comes later wins.
										creativeParams.identifier = parser.getAttributeValue(i);
									} else if (parser.getAttributeName(i).equals("apiFramework")) {
										creativeParams.apiFramework = parser.getAttributeValue(i);
									}
								}
							} else if (parser.getName().equals("Linear")) {
								// Linear is accepted only after a Creatives and a Creative start
								// tag have been seen for this document.
								if ((creativesType == null) || (creativeParams == null)) {
									throw new VideoAdsException(
											"Syntax Error: Linear Element was found from out of Creative",
											1002);
								}
								LinearAdParser parser2 = new LinearAdParser(mXmlContext);
								// LinearAdParser reads the Linear subtree from the same parser,
								// and this loop resumes from wherever it stops.
								LinearAd[] linearAds = parser2.parse(creativeParams, parser,
										isWrapperAd);
								if (linearAds == null) {
									throw new VideoAdsException(
											"Failed to parse Ad Element with unknown error");
								}
								if (linearAds.length > 1) {
									throw new VideoAdsException(
											"Syntax Error: Multiple Linear Element were found",
											1002);
								}
								// Only one LinearAd is kept per Ad, even across several Creative
								// elements.
								if (null != creativesType.linearAd) {
									throw new VideoAdsException("Already LinearAd was set");
								}
								creativesType.linearAd = linearAds[0];
							} else if (parser.getName().equals("NonLinearAds")) {
								// NonLinearAds are not parsed
							} else if (parser.getName().equals("CompanionAds")) {
								if ((creativesType == null) || (creativeParams == null)) {
									throw new VideoAdsException(
											"Syntax Error: CompanionAds Element was found from out of Creative",
											1002);
								}
								CompanionAdsParser parser2 = new CompanionAdsParser(mXmlContext);
								CompanionAds[] companionAds = parser2.parse(creativeParams, parser);
								if (companionAds == null) {
									throw new VideoAdsException(
											"Failed to parse Ad Element with unknown error");
								}
								if (companionAds.length > 1) {
									throw new VideoAdsException(
											"Syntax Error: Multiple CompanionAds Element were found",
											1002);
								}
								if (null != creativesType.companionAds) {
									throw new VideoAdsException("Already CompanionAds was set");
								}
								creativesType.companionAds = companionAds[0];
							} else if (parser.getName().equals("Extensions") && (!isWrapperAd)) {
								ExtensionsParser parser2 = new ExtensionsParser(mXmlContext);
								String[] extensions = parser2.parse();
								if (extensions != null && extensions.length != 0) {
									for (String extension : extensions) {
										adBuilder.addExtension(extension);
									}
								}
							}
						}
					}

					break;

				case XmlPullParser.END_TAG:
					if (parser.getName().equals("Ad")) {
						// end of <Ad></Ad>
						if (!isWrapperAd && creativesType == null) {
							throw new VideoAdsException("Syntax Error: No Creatives was found",
									1002);
						}
						if (null != creativesType) {
							adBuilder.setLinearAd(creativesType.linearAd);
							adBuilder.setNonLinearAds(creativesType.nonLinearAds);
							adBuilder.setCompanionAds(creativesType.companionAds);
							creativesType = null;
						}
						Ad ad = adBuilder.build();
						// Once any Ad has carried a sequence, only pod Ads are kept. Each pod Ad
						// removes the non-pod Ads added before it, and later non-pod Ads are
						// logged and dropped. Example: if A has no sequence and B and D report
						// isAdPods but C does not, A is added, B removes A, C is dropped, and the
						// result is [B, D].
						if (isAdpods) {
							if (!ad.isAdPods()) {
								Log.d(TAG, "ad is Ad Buffet");
							} else {
								for (Iterator<Ad> iterator = ads.iterator(); iterator.hasNext();) {
									if (!iterator.next().isAdPods()) {
										iterator.remove();
									}
								}
								ads.add(ad);
							}
						} else {
							// With no sequence seen yet, only the first Ad is kept.
							if(ads.isEmpty())
							{
								ads.add(ad);
							}
						}
						// Clearing the builder lets the next Ad start tag pass the nesting check.
						adBuilder = null;
					} else if (parser.getName().equals("Extensions")) {
						// end of <Extensions></Extensions>
					} else if (parser.getName().equals("VAST")) {
						// end of <VAST></VAST>
						isAdEnd = true;
					}
					break;

				case XmlPullParser.END_DOCUMENT:
					break;
				}

				if (!isAdEnd) {
					eventType = parser.next();
				}
			}
		} catch (XmlPullParserException e) {
			throw new VideoAdsException(e);
		} catch (IOException e) {
			throw new VideoAdsException(e);
		}

		// An empty result is returned as null, not as an empty array.
		return ((ads == null) || (ads.size() <= 0)) ? null : ads.toArray(new Ad[0]);
	}
}
