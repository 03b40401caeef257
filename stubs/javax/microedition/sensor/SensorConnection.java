// Stand-in for JSR-256's javax.microedition.sensor.SensorConnection: only the members that are called.
package javax.microedition.sensor;

import javax.microedition.io.Connection;

public interface SensorConnection extends Connection {
	void setDataListener(DataListener listener, int bufferSize);

	void removeDataListener();
}
