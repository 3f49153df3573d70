/*
 * Builds one CompanionAds value from a CompanionAds subtree, read from the pull parser shared
 * through mXmlContext, for AdParser. parse starts at the CompanionAds start tag, maps the required
 * attribute, and hands each Companion element to parserCompanionNode. parserCompanionNode sets up
 * a Companion.Builder through parseCompanionAttributes, collects its resources, click URLs and
 * trackings, and adds the built Companion. Both loops stop on their own end tag without advancing,
 * so the caller moves the parser on.
 */
package jp.co.welnono.videoads.xml.parsers;

import android.text.TextUtils;

import java.io.IOException;

import jp.co.welnono.ulizaplayer.utility.Log;
import jp.co.welnono.videoads.Companion;
import jp.co.welnono.videoads.CompanionAds;
import jp.co.welnono.videoads.VideoAdsException;
import jp.co.welnono.videoads.tracking.Tracking;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class CompanionAdsParser extends ParserBase implements IParser<CompanionAds> {

	private static final String TAG = CompanionAdsParser.class.getSimpleName();

	public CompanionAdsParser(IXmlContext vastDoc) throws VideoAdsException {
		super(vastDoc);
	}

	@Override
	public CompanionAds[] parse(Object... params) throws VideoAdsException {
		Log.enter(TAG, "parse", "");

		CompanionAds companion = null;

		try {
			if (null == mXmlContext || (null == mXmlContext.getParser())) {
				throw new VideoAdsException(
						"VAST XML Context was not set or Parser was not initialized");
			}

			XmlPullParser parser = mXmlContext.getParser();
			// The parser must already be on the CompanionAds start tag in the root namespace. That
			// same event is then handled first by the loop below, where the required attribute is
			// read.
			if (TextUtils.isEmpty(parser.getName())
					|| !parser.getNamespace().equals(mXmlContext.getRootElementNamespace())
					|| !parser.getName().equals("CompanionAds")
					|| parser.getEventType() != XmlPullParser.START_TAG) {
				throw new VideoAdsException("Any parameters are illegal");
			}

			CompanionAds.Builder companionAdsBuilder = new CompanionAds.Builder();
			
			// Only identifier, adIdentifier and sequence are taken from the Creative attributes.
			// Without a CreativeParams first argument they are left unset.
			if(params != null && params.length > 0 
				&& params[0] instanceof AdParser.CreativeParams) {
				AdParser.CreativeParams creativeParams = (AdParser.CreativeParams) params[0];
				companionAdsBuilder.setIdentifier(creativeParams.identifier);
				companionAdsBuilder.setAdIdentifier(creativeParams.adIdentifier);
				companionAdsBuilder.setSequence(creativeParams.sequence);
			}

			int eventType = parser.getEventType();
			boolean isCompanionAdsEnd = false;

			while (!isCompanionAdsEnd) {
				switch (eventType) {
				case XmlPullParser.START_TAG:
					if (parser.getNamespace().equals(mXmlContext.getRootElementNamespace())) {
						if (parser.getName().equals("CompanionAds")) {
							// Unknown or missing values fall back to NONE. For example,
							// required="some" is logged and treated as NONE.
							String requiredValue = parser.getAttributeValue(null, "required");
							if (!TextUtils.isEmpty(requiredValue)) {
								// all, any, none
								if (requiredValue.equals("all")) {
									companionAdsBuilder.setRequired(CompanionAds.Required.ALL);
								} else if (requiredValue.equals("any")) {
									companionAdsBuilder.setRequired(CompanionAds.Required.ANY);
								} else if (requiredValue.equals("none")) {
									companionAdsBuilder.setRequired(CompanionAds.Required.NONE);
								} else {
									Log.v(TAG, "Unknown attribute was set in required: "
											+ requiredValue);
									companionAdsBuilder.setRequired(CompanionAds.Required.NONE);
								}
							} else {
								companionAdsBuilder.setRequired(CompanionAds.Required.NONE);
							}
						} else if (parser.getName().equals("Companion")) {
							// A VideoAdsException from one Companion is logged and that Companion
							// is lost, while the loop continues from wherever the parser was left.
							// XML and IO errors still propagate and are wrapped below.
							try {
								parserCompanionNode(parser, companionAdsBuilder);
							} catch (VideoAdsException e) {
								// ignore error
								Log.w(TAG, "Failed to parse Companion, continue to parse");
							}
						}
					}
					break;
				case XmlPullParser.END_TAG:
					// Parsing stops on the end tag without calling next(), so the caller's loop
					// advances past it.
					if (parser.getName().equals("CompanionAds")) {
						companion = companionAdsBuilder.build();
						isCompanionAdsEnd = true;
					}
					break;
				}
				if (!isCompanionAdsEnd) {
					eventType = parser.next();
				}
			}
		} catch (XmlPullParserException e) {
			throw new VideoAdsException(e);
		} catch (IOException e) {
			throw new VideoAdsException(e);
		}

		return (companion != null ? new CompanionAds[] {
			companion
		} : null);
	}

	/**
	 * Reads one Companion element. It is entered on its start tag and returns on its end tag,
	 * after adding the built Companion to aBuilder when build returns non-null.
	 */
	private void parserCompanionNode(XmlPullParser parser, CompanionAds.Builder aBuilder)
			throws VideoAdsException, XmlPullParserException, IOException {
		int eventType = parser.getEventType();
		boolean isCompanionEnd = false;
		Companion.Builder cBuilder = null;
		while (!isCompanionEnd) {
			switch (eventType) {
			case XmlPullParser.START_TAG:
				if (parser.getNamespace().equals(mXmlContext.getRootElementNamespace())) {
					if (parser.getName().equals("Companion")) {
						cBuilder = new Companion.Builder();
						parseCompanionAttributes(parser, cBuilder);
					} else {
						// The loop begins on the Companion start tag, which creates cBuilder, so
						// child elements normally find it set.
						if (cBuilder != null) {
							if (parser.getName().equals("StaticResource")
									|| parser.getName().equals("IFrameResource")
									|| parser.getName().equals("HTMLResource")) {
								Companion.ResourceType type = null;
								if (parser.getName().equals("StaticResource")) {
									String creativeType = parser.getAttributeValue(null,
											"creativeType");
									type = Companion.ResourceType.fromString(creativeType);
									// break leaves only the switch. The parser is still on the
									// StaticResource start tag, and the following next() calls
									// pass over its text and end tag.
									if(type == null) {
										//ignore not supported type and continue to parse
										Log.i(TAG, "Unkonwn Resource Type was specified: " + creativeType);
										break;
									}
								} else if (parser.getName().equals("IFrameResource")) {
									type = Companion.ResourceType.HTML_IFRAME;
								} else if (parser.getName().equals("HTMLResource")) {
									type = Companion.ResourceType.HTML_SNIPPET;
								}

								// nextText moves to the resource's end tag, which is not
								// Companion, so the loop keeps going.
								String url = parser.nextText().trim();

								// An empty or whitespace-only body adds no resource.
								if (TextUtils.isEmpty(url)) {
									// ignore
									Log.i(TAG, "No URI of " + parser.getName()
											+ " was specified: line=" + parser.getLineNumber());
									break;
								}

								Companion.Resource r = new Companion.Resource(url, type);
								if (r != null) {
									cBuilder.addResource(r);
								}
							} else if (parser.getName().equals("CompanionClickThrough")) {

								String url = parser.nextText().trim();

								if (TextUtils.isEmpty(url)) {
									// ignore
									Log.i(TAG, "No URI of " + parser.getName()
											+ " was specified: line=" + parser.getLineNumber());
									break;
								}

								cBuilder.setClickThroughUrl(url);
							} else if (parser.getName().equals("CompanionClickTracking")) {
								String url = parser.nextText().trim();

								if (TextUtils.isEmpty(url)) {
									// ignore
									Log.i(TAG, "No URI of " + parser.getName()
											+ " was specified: line=" + parser.getLineNumber());
									break;
								}

								// Each CompanionClickTracking URL becomes a Tracking of that
								// event, added alongside those from TrackingEvents.
								Tracking r = new Tracking(Tracking.Event.CompanionClickTracking, url);
								if (r != null) {
									cBuilder.addTracking(r);
								}
							} else if (parser.getName().equals("AltText")) {
								String text = parser.nextText().trim();
								if (TextUtils.isEmpty(text)) {
									// ignore
									Log.i(TAG, "No " + parser.getName() + " was specified: line="
											+ parser.getLineNumber());
									break;
								}
								cBuilder.setAltText(text);
							} else if (parser.getName().equals("AdParameters")) {
								String param = parser.nextText().trim();
								if (TextUtils.isEmpty(param)) {
									// ignore
									Log.i(TAG, "No " + parser.getName() + " was specified: line="
											+ parser.getLineNumber());
									break;
								}
								cBuilder.setAdParameters(param);
							} else if (parser.getName().equals("TrackingEvents")) {
								// TrackingEvnetsParser reads the TrackingEvents subtree from the
								// same parser. A null result adds nothing.
								TrackingEvnetsParser parser2 = new TrackingEvnetsParser(
										mXmlContext);
								Tracking[] t = parser2.parse(parser);
								if (t != null) {
									for (Tracking tracking : t) {
										cBuilder.addTracking(tracking);
									}
								}
							}
						} else {
							throw new VideoAdsException("Could not parse companion, illegal state");
						}
					}
				}
				break;
			case XmlPullParser.END_TAG:
				if (parser.getName().equals("Companion")) {
					// The builder is dropped after build, and the method returns without
					// advancing, leaving the parser on the Companion end tag.
					Companion c = cBuilder.build();
					cBuilder = null;
					if (c != null) {
						aBuilder.addCompanion(c);
					}
					isCompanionEnd = true;
				}
				break;
			}
			if (!isCompanionEnd) {
				eventType = parser.next();
			}
		}
	}

	/**
	 * Copies the Companion start tag's attributes. It must be called while the parser is on that
	 * tag, because attributes are only readable there.
	 */
	private void parseCompanionAttributes(XmlPullParser parser, Companion.Builder aBuilder)
			throws VideoAdsException, XmlPullParserException {

		if (TextUtils.isEmpty(parser.getName()) || !parser.getName().equals("Companion")
				|| parser.getEventType() != XmlPullParser.START_TAG) {
			throw new VideoAdsException("Any parameters are illegal");
		}

		String id = parser.getAttributeValue(null, "id");
		if (!TextUtils.isEmpty(id)) {
			aBuilder.setIdentifier(id);
		}

		String apiFrameworks = parser.getAttributeValue(null, "apiFramework");
		if (!TextUtils.isEmpty(apiFrameworks)) {
			aBuilder.setApiFrameworks(apiFrameworks);
		}

		String adSlotId = parser.getAttributeValue(null, "adSlotId");
		if (!TextUtils.isEmpty(adSlotId)) {
			aBuilder.setAdSlotId(adSlotId);
		}

		// Only positive sizes are set. width="300" sets 300, while width="0", a missing width or
		// width="abc" (read as -1) leave the builder's value untouched.
		int value = -1;

		value = getAttributeValueAsInteger(parser, "width");
		if (value > 0) {
			aBuilder.setWidth(value);
		}

		value = getAttributeValueAsInteger(parser, "height");
		if (value > 0) {
			aBuilder.setHeight(value);
		}

		value = getAttributeValueAsInteger(parser, "assetWidth");
		if (value > 0) {
			aBuilder.setAssetWidth(value);
		}

		value = getAttributeValueAsInteger(parser, "assetHeight");
		if (value > 0) {
			aBuilder.setAssetHeight(value);
		}

		value = getAttributeValueAsInteger(parser, "expandedWidth");
		if (value > 0) {
			aBuilder.setExpandedWidth(value);
		}

		value = getAttributeValueAsInteger(parser, "expandedHeight");
		if (value > 0) {
			aBuilder.setExpandedHeight(value);
		}
	}
	
	/**
	 * Returns -1 for a missing, empty or non-integer attribute. For example, "300px" or
	 * "99999999999" fail parseInt, are logged with the line number, and give -1.
	 */
	private int getAttributeValueAsInteger(XmlPullParser parser, String which) {
		int result = -1;
		String value = parser.getAttributeValue(null, which);
		if (!TextUtils.isEmpty(value)) {
			try {
				result = Integer.parseInt(value);
			} catch (NumberFormatException e) {
				Log.i(TAG, "Unexpected value was specified: attribute=" + which + ", line="
						+ parser.getLineNumber());
			}
		}
		return result;
	}
}
