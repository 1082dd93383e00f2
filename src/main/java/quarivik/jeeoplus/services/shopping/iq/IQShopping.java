/*
 * Builds the child XML of an outgoing shopping query. Callers first set a region and an id with
 * one of the setData overloads, optionally adding a start and end bound. getChildElementXML then
 * writes the query element with the region, the id and only those bounds that were set. A separate
 * string map offers simple key/value access for callers.
 */
package quarivik.jeeoplus.services.shopping.iq;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import quarivik.jeeoplus.services.IQService;

public class IQShopping extends IQService {

	// Root Tag
	// <query xmlns="quarivik:jeeoplus:iq:shopping">
	
	// Request
	//	<id>sub id</id>
	//	<startid>count</startid> (optional)
	//  <endid>count</endid> (optional)
	
	// Response attribute key, values
	//  <id>sub id</id>
	//  <totalcount>count</totalcount>
	//  <startid>count</startid>
	//	<endid>count</endid>
	//	<data>base64 encoded data</data>

	private Map<String, String> attributes = new HashMap<>();
	private String mId;
	/**
	 * -2 means "not set": getChildElementXML leaves out startid and endid while they hold -2, so a
	 * caller who passes -2 explicitly also omits them.
	 */
	private long mStartId = -2;
	private long mEndId = -2;

	public IQShopping() {
	}

	public Map<String, String> getAttributes() {
		return attributes;
	}

	/**
	 * Replaces the map reference itself, so later addAttribute calls write into the map the caller
	 * passed in.
	 */
	public void setAttributes(Map<String, String> attributes) {
		this.attributes = attributes;
	}

	public void addAttribute(String key, String value) {
		attributes.put(key, value);
	}

	public String getField(String key) {
		return attributes.get(key);
	}

	/**
	 * Returns a new list of the current keys, so changing the list does not change the map.
	 */
	public List<String> getFieldNames() {
		return new ArrayList<String>(attributes.keySet());
	}

	@Override
	public String getChildElementXML() {
		StringBuilder buf = new StringBuilder();
		buf.append("<query xmlns=\"quarivik:jeeoplus:iq:shopping\">");
		appendRegion(buf);
		buf.append("<id>").append(mId).append("</id>");
		// Each bound is written on its own, so a start of 10 with an end left at -2 produces only
		// <startid>10</startid>.
		if (mStartId != -2) {
            buf.append("<startid>").append(mStartId).append("</startid>");

        }
        if (mEndId != -2) {
            buf.append("<endid>").append(mEndId).append("</endid>");
        }
		buf.append("</query>");
		return buf.toString();
	}
	
	/**
	 * Sets only region and id; the start and end bounds keep their earlier values, which are -2 on
	 * a fresh instance.
	 */
	public void setData(int region, String id) {
		mRegion = region;
		mId = id;
	}

    public void setData(int region, String id, long startId, long endId) {
        mRegion = region;
        mId = id;
        mStartId = startId;
        mEndId = endId;
    }
}
