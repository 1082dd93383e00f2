/*
 * Builds a metrics query carrying location and device fields. Each value is written as the only
 * attribute of its own empty item element, in a fixed order: latitude, longitude, device OS,
 * device name, app version, then any extensions.
 */
package quarivik.jeeoplus.iq;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

/**
 * Sends the user's location and device details to the metrics service
 */
public class IQMetricsLocalLocation extends IQ {

    private double latitude;
    private double longitude;
    private int deviceOS;
    private String deviceName;
    private int appVersion;

    public IQMetricsLocalLocation() {

    }

    public void setLatitude(double _latitude) {
        latitude = _latitude;
    }

    public void setLongitude(double _longitude) {
        longitude = _longitude;
    }

    public void setDeviceOS(int _deviceOS) {
        deviceOS = _deviceOS;
    }

    public void setAppVersion(int _appVersion) {
        appVersion = _appVersion;
    }

    public void setDeviceName(String _deviceName) {
        deviceName = _deviceName;
    }

    @Override
    public String getChildElementXML() {
        StringBuffer buf = new StringBuffer();
        buf.append("<query xmlns=\"quarivik:jeeoplus:iq:metrics:local\">");
        buf.append("<item");
        // Doubles are appended in Java's default format: 12.5 becomes "12.5", and an unset
        // coordinate becomes "0.0".
        buf.append(" latitude=\"").append(latitude).append("\"");
        buf.append(" />");
        buf.append("<item");
        buf.append(" longitude=\"").append(longitude).append("\"");
        buf.append(" />");
        buf.append("<item");
        buf.append(" deviceos=\"").append(deviceOS).append("\"");
        buf.append(" />");
        buf.append("<item");
        // Only the device name is escaped; the numeric fields cannot hold XML-special characters.
        buf.append(" devicename=\"").append(StringUtils.escapeForXML(deviceName)).append("\"");
        buf.append(" />");
        buf.append("<item");
        // An app version that was never set is written as "0".
        buf.append(" appversion=\"").append(appVersion).append("\"");
        buf.append(" />");
        buf.append(getExtensionsXML());
        buf.append("</query>");
        return buf.toString();
    }
}
