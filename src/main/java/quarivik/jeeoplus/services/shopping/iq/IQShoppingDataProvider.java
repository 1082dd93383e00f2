/*
 * Reads a shopping query response with a pull parser. Each start tag records which field the next
 * text event belongs to, and the text is stored in a local variable. Parsing stops at the closing
 * query tag or the end of the document. All collected values are then passed as one IQData to the
 * ServiceShopping singleton. The returned IQShopping is empty, so results reach the rest of the
 * app only through ServiceShopping.
 */
package quarivik.jeeoplus.services.shopping.iq;

import quarivik.jeeoplus.services.shopping.ServiceShopping;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * Parses shopping IQ responses and hands the data to ServiceShopping.
 */
public final class IQShoppingDataProvider implements IQProvider {
	
	/**
	 * Tracks the element being read: each start tag sets it, and each end tag resets it to
	 * UNKNOWN.
	 */
	private enum eDataType {
		UNKNOWN,
		ID,
		DECODE_ID,
		COUNT,
		START_ID,
		END_ID,
		DATA
	}

	/* (non-Javadoc)
	 * @see org.jivesoftware.smack.provider.IQProvider#parseIQ(org.xmlpull.v1.XmlPullParser)
	 */
	@Override
	public IQ parseIQ(XmlPullParser parser) throws Exception {
		String itemId = null;
		// These defaults remain when an element is absent or empty: -2 for the decode id and both
		// range bounds, 0 for the total count, and null for the id and the data.
		int itemDecodeId = -2;
		int totalCount = 0;
		int startId = -2;
		int endId = -2;
		String data = null;
		boolean done = false;

		boolean checkQuery = true;
		
		eDataType dataType = eDataType.UNKNOWN;

		while (!done) {

			int eventType = parser.next();

			if (eventType == XmlPullParser.START_TAG) {
				String elementName = parser.getName();
				// Only the first query start tag is checked. A missing namespace or the shopping
				// namespace is accepted, and any other namespace aborts parsing with an exception.
				if (checkQuery && elementName.equals("query")) {
					checkQuery = false;
					String namespace = parser.getNamespace();
					if (namespace == null || namespace.equals("quarivik:jeeoplus:iq:shopping")) {
					
					} else {
						throw new Exception("Unexpected user data namespace");
					}
					continue;
				}
				// Field names are matched without regard to case, so <TotalCount> is read like
				// <totalcount>. The query check above is case-sensitive.
				if (elementName.equalsIgnoreCase("id")) {
					dataType = eDataType.ID;
				} else if (elementName.equalsIgnoreCase("decodeid")) {
					dataType = eDataType.DECODE_ID;
				} else if (elementName.equalsIgnoreCase("totalcount")) {
					dataType = eDataType.COUNT;
				} else if (elementName.equalsIgnoreCase("startid")) {
					dataType = eDataType.START_ID;
				} else if (elementName.equalsIgnoreCase("endid")) {
					dataType = eDataType.END_ID;
				} else if (elementName.equalsIgnoreCase("data")) {
					dataType = eDataType.DATA;
				} else {
					dataType = eDataType.UNKNOWN;
				}
			} else if (eventType == XmlPullParser.TEXT) {
				if (dataType == eDataType.ID) {
					// The id and data text are stored unchanged, and a later text event for the
					// same element overwrites the earlier one.
					itemId = parser.getText();
				} else if (dataType == eDataType.DECODE_ID) {
					String strDecodeId = parser.getText();
					if (strDecodeId != null && !strDecodeId.isEmpty()) {
						// Integer.parseInt accepts text such as "42" or "-3". Non-numeric or
						// out-of-range text throws NumberFormatException, which propagates out of
						// parseIQ before any data is forwarded.
						itemDecodeId = Integer.parseInt(strDecodeId);
					}
				} else if (dataType == eDataType.COUNT) {
					String strCount = parser.getText();
					if (strCount != null && !strCount.isEmpty()) {
						totalCount = Integer.parseInt(strCount);
					}
				} else if (dataType == eDataType.START_ID) {
					String strId = parser.getText();
					if (strId != null && !strId.isEmpty()) {
						startId = Integer.parseInt(strId);
					}
				} else if (dataType == eDataType.END_ID) {
					String strId = parser.getText();
					if (strId != null && !strId.isEmpty()) {
						endId = Integer.parseInt(strId);
					}
				} else if (dataType == eDataType.DATA) {
					data = parser.getText();
				}
			} else if (eventType == XmlPullParser.END_TAG) {
				// Resetting here stops whitespace between elements from being taken as a value;
				// otherwise the newline after </id> would replace itemId.
				dataType = eDataType.UNKNOWN;
				if (parser.getName().equals("query")) {
					done = true;
				}
			} else if (eventType == XmlPullParser.END_DOCUMENT) {
				// If the document ends before the closing query tag, the values gathered so far
				// are still forwarded below.
				break;
			}
		}
		
		ServiceShopping.getInstance().setData(new ServiceShopping.IQData(itemId, data, itemDecodeId, totalCount, startId, endId));
		
		
		return new IQShopping();
	}
}
