/*
 * Reads VMAP ad breaks from a pull parser that the shared XML context has positioned on a VMAP or
 * AdBreak start tag in the root namespace. parse walks the events in order, opening a builder at
 * each AdBreak start tag, letting AdSource, AdTagURI and TrackingEvents fill that builder, and
 * building it at the matching end tag. The timeOffset and breakType attributes are decoded by the
 * two private helpers. The walk ends at the VMAP end tag, and the collected breaks are returned as
 * an array, or null when none was built.
 */
package jp.co.welnono.videoads.xml.parsers;

import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jp.co.welnono.ulizaplayer.utility.Log;
import jp.co.welnono.videoads.AdBreak;
import jp.co.welnono.videoads.AdTemplateType;
import jp.co.welnono.videoads.VideoAdsException;
import jp.co.welnono.videoads.tracking.Tracking;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * AdBreak parser class
 */
public class AdBreakParser extends ParserBase implements IParser<AdBreak> {
	private static final String TAG = AdBreakParser.class.getSimpleName();

	/**
	 * Constructor
	 * 
	 * @param aVmapContext
	 *            VMAP context for the parser
	 * @throws VideoAdsException
	 */
	public AdBreakParser(IXmlContext aVmapContext)
			throws VideoAdsException {
		super(aVmapContext);
	}

	/**
	 * The method to parse Start tag of VMAP
	 * 
	 * @param params
	 *            No parameters are needed
	 * @return the array of AdBreak instances
	 * @throws VideoAdsException
	 *             if any error occurs when the entire VMAP xml is about to be
	 *             parsed.
	 */
	@Override
	public AdBreak[] parse(Object... params) throws VideoAdsException {
		Log.enter(TAG, "parse", "");

		// The context must already hold a parser, since every check below reads its current
		// position.
		if (mXmlContext == null || mXmlContext.getParser() == null) {
			throw new VideoAdsException("VAST XML Context was not set or Parser was not initialized");
		}

		try {
			XmlPullParser parser = mXmlContext.getParser();
			// Together these checks reject any start position other than a VMAP or AdBreak start
			// tag in the root element namespace.
			if (TextUtils.isEmpty(parser.getName())) {
				throw new VideoAdsException("Any parameters are illegal");

			} else if (!parser.getNamespace().equals(mXmlContext.getRootElementNamespace())) {
				throw new VideoAdsException("Any parameters are illegal");

			} else if (!parser.getName().equals("VMAP") && !parser.getName().equals("AdBreak")) {
				throw new VideoAdsException("Any parameters are illegal");

			} else if (parser.getEventType() != XmlPullParser.START_TAG) {
				throw new VideoAdsException("Any parameters are illegal");

			} else {
				List<AdBreak> pAds = new ArrayList<AdBreak>();
				// Null between breaks and set only while an AdBreak element is open.
				AdBreak.Builder adBreakBuilder = null;

				int type = parser.getEventType();
				// Cleared only by the VMAP end tag, the sole way out of the loop apart from an
				// exception.
				boolean shouldBeContinued = true;

				try {
					while (shouldBeContinued) {
						switch (type) {
						case XmlPullParser.START_TAG:
							if (parser.getNamespace().equals(mXmlContext.getRootElementNamespace())) {
								if (parser.getName().equals("AdBreak")) {
									// A builder still set here means the previous AdBreak was not
									// completed, so the parse aborts here.
									if (adBreakBuilder != null) {
										throw new VideoAdsException("AdBreak might be nested or previous builder was not completed");

									} else {
										adBreakBuilder = new AdBreak.Builder();
										// Attributes other than timeOffset, breakType and breakId
										// are ignored; an invalid timeOffset throws out of parse.
										for (int i = 0; i < parser.getAttributeCount(); i++) {
											if (parser.getAttributeName(i).equals("timeOffset")) {
												parseTimeOffset(adBreakBuilder,
														parser.getAttributeValue(i));
											} else if (parser.getAttributeName(i).equals("breakType")) {
												parseBreakType(adBreakBuilder, parser.getAttributeValue(i));
											} else if (parser.getAttributeName(i).equals("breakId")) {
												adBreakBuilder.setBreakId(parser.getAttributeValue(i));
											}

										}
									}

								} else if (parser.getName().equals("AdSource")) {
									// Boolean.parseBoolean treats anything other than a
									// case-insensitive true as false.
									for (int i = 0; i < parser.getAttributeCount(); i++) {
										if (!parser.getAttributeName(i).equals("id")) {
											if (parser.getAttributeName(i)
													.equals("allowMultipleAds")) {
												adBreakBuilder.setAllowMultipleAds(
														Boolean.parseBoolean(parser.getAttributeValue(i)));
											} else if (parser.getAttributeName(i)
													.equals("followRedirects")) {
												adBreakBuilder.setFollowRedirects(
														Boolean.parseBoolean(parser.getAttributeValue(i)));
											}
										}
									}

								} else if (parser.getName().equals("AdTagURI")) {
									String templateTypeStr = parser
											.getAttributeValue(null, "templateType");
									AdTemplateType teplateType = AdTemplateType
											.fromString(templateTypeStr);
									// A missing or unrecognized templateType aborts the whole
									// parse with code 1002.
									if (teplateType == null || teplateType == AdTemplateType.UNKNOWN) {
										throw new VideoAdsException(
												"Syntax Error: templateType was not specified or unknown ("
														+ templateTypeStr + ")", 1002);
									}

									adBreakBuilder.setAdTemplateType(teplateType);
									// nextText moves the parser onto the AdTagURI end tag, so that
									// end tag never reaches the END_TAG case.
									adBreakBuilder.setUri(parser.nextText().trim());

								} else if (parser.getName().equals("TrackingEvents")) {
									// The nested parser is handed the same XML context, and each
									// Tracking it returns is added to the open break.
									TrackingEvnetsParser evnetsParser = new TrackingEvnetsParser(
											mXmlContext);
									Tracking[] tracks = evnetsParser.parse();
									if (tracks != null) {
										for (Tracking tk : tracks) {
											adBreakBuilder.addTracking(tk);
										}
									}
								} else if (parser.getName().equals("Extensions")) {
									// Extensions at depth 2 or 3 are recognized but produce
									// nothing.
									if (parser.getDepth() == 2) {
										// extensions are not handled
									} else if (parser.getDepth() == 3) {
										// extensions are not handled
									}
								}
							}
							break;

						case XmlPullParser.END_TAG:
							if (parser.getName().equals("AdBreak")) {
								try {
									// A null build result leaves the builder set, so a following
									// AdBreak start tag would raise the nesting error.
									AdBreak ad = adBreakBuilder.build();
									if (ad != null) {
										pAds.add(ad);
										adBreakBuilder = null;
									}
								} catch (VideoAdsException e) {
									// A break that fails to build is logged and dropped, and
									// parsing continues with the next one.
									Log.e(TAG, "Unable to solve AdBreak with error", e);
									adBreakBuilder = null;
								}
							} else if (parser.getName().equals("Extensions")) {

							} else if (parser.getName().equals("VMAP")) {
								shouldBeContinued = false;
							}
							break;

						default:
							break;
						}

						// After the VMAP end tag the parser is left on that tag rather than
						// advanced.
						if (shouldBeContinued) {
							type = parser.next();
						}
					}
				} catch (XmlPullParserException e) {
					// Pull parser and I/O failures are wrapped so callers see only
					// VideoAdsException.
					throw new VideoAdsException(e);

				} catch (IOException e) {
					throw new VideoAdsException(e);
				}
				if (pAds == null || pAds.size() <= 0) {
					return null;
				} else {
					return pAds.toArray(new AdBreak[0]);
				}
			}
		} catch (XmlPullParserException e) {
			throw new VideoAdsException(e);
		}
	}

	/**
	 * Combines comma-separated types into a bit mask of linear 1, nonlinear 2 and display 4,
	 * ignoring unknown names; for example "linear, display" gives 1 | 4 = 5, and a value with no
	 * known name gives 0.
	 */
	private void parseBreakType(AdBreak.Builder adBreakBuilder, String bType) {
		int type = 0;
		for (String b : bType.split(",")) {
			if (b.trim().equals("linear")) {
				type |= 1;
			} else if (b.trim().equals("nonlinear")) {
				type |= 2;
			} else if (b.trim().equals("display")) {
				type |= 4;
			}
		}
		adBreakBuilder.setBreakType(type);
	}

	private void parseTimeOffset(AdBreak.Builder adBreakBuilder, String aOffset)
			throws VideoAdsException {
		// start and end map to fixed constants; other values are classified by their suffix and
		// otherwise read as a time string.
		if (aOffset.equals("start")) {
			adBreakBuilder.setTimeOffset(AdBreak.TIME_OFFSET_START);

		} else if (aOffset.equals("end")) {
			adBreakBuilder.setTimeOffset(AdBreak.TIME_OFFSET_END);

		} else if (aOffset.endsWith("%")) {
			int ofs;
			try {
				// For 25% the suffix is cut off, leaving 25, which must lie between 0 and 100
				// inclusive.
				ofs = Integer.parseInt(aOffset.substring(0, aOffset.length() - 1));
			} catch (NumberFormatException e) {
				throw new VideoAdsException(
						"Syntax Error: including Invalid Value in offset: " + aOffset, 1002);
			}
			if (ofs < 0 || ofs > 100) {
				throw new VideoAdsException(
						"Syntax Error: including Invalid Value in offset: " + aOffset, 1002);
			} else {
				adBreakBuilder.setTimeOffset(ofs, AdBreak.TimeOffset.Type.PERCENTAGE);
			}

		} else if (aOffset.endsWith("m")) {
			int ofs;
			try {
				// The same cut applies to an m suffix, stored as a POSITION value; 0 is rejected
				// here, so only 1 to 100 pass, and 3m gives 3.
				ofs = Integer.parseInt(aOffset.substring(0, aOffset.length() - 1));
			} catch (NumberFormatException e) {
				throw new VideoAdsException(
						"Syntax Error: including Invalid Value in offset: " + aOffset, 1002);
			}
			if (ofs <= 0 || ofs > 100) {
				throw new VideoAdsException(
						"Syntax Error: including Invalid Value in offset: " + aOffset, 1002);
			} else {
				adBreakBuilder.setTimeOffset(ofs, AdBreak.TimeOffset.Type.POSITION);
			}
		} else {
			// A negative result is taken as an unknown format; otherwise the value is stored as a
			// SECOND offset.
			int ofs = ParserUtils.getOffsetMilliSecondFromString(aOffset);
			if (ofs < 0) {
				throw new VideoAdsException(
						"Syntax Error: format for offset is unknown: " + aOffset, 1002);
			} else {
				adBreakBuilder.setTimeOffset(ofs, AdBreak.TimeOffset.Type.SECOND);
			}
		}
	}
}
