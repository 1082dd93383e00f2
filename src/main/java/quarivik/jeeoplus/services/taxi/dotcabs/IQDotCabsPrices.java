package quarivik.jeeoplus.services.taxi.dotcabs;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

/**
 * Asks for the DotCabs vehicles, packages, zone and status strings at a location. The reply is
 * parsed by IQDotCabsPackageInfoProvider in the same namespace. A location of "-1", "-1" asks
 * only for the status strings.
 */
public class IQDotCabsPrices extends IQ {

    private String mLatitude;
    private String mLongitude;

    public IQDotCabsPrices() {

    }

    public void setLocation(String latitude, String longitude) {
        mLatitude = latitude;
        mLongitude = longitude;
    }

    @Override
    public String getChildElementXML() {
        StringBuilder buf = new StringBuilder();
        buf.append("<query xmlns=\"quarivik:jeeoplus:iq:services:taxi:dotcabs:packageinfo\">");
        if (mLatitude != null && mLongitude != null) {
            buf.append("<latitude>").append(StringUtils.escapeForXML(mLatitude)).append("</latitude>");
            buf.append("<longitude>").append(StringUtils.escapeForXML(mLongitude)).append("</longitude>");
        }
        buf.append(getExtensionsXML());
        buf.append("</query>");
        return buf.toString();
    }
}
