// Stand-in for JSR-256's javax.microedition.sensor.SensorInfo: only the members that are called.
package javax.microedition.sensor;

public interface SensorInfo {
	String getQuantity();

	String getContextType();

	String getUrl();

	String getDescription();

	ChannelInfo[] getChannelInfos();
}
