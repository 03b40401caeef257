// Stand-in for JSR-256's javax.microedition.sensor.ChannelInfo: only the members that are called.
package javax.microedition.sensor;

public interface ChannelInfo {
	int TYPE_INT = 2;

	String getName();

	int getDataType();
}
