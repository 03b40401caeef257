// Stand-in for JSR-256's javax.microedition.sensor.SensorManager (only findSensors is called by
// the program). The host's sensors (host.Accelerometer) add themselves through register.
package javax.microedition.sensor;

import java.util.Vector;

public final class SensorManager {
	private static final Vector sensors = new Vector();

	private SensorManager() {
	}

	/** Sensors of the given quantity and context type; null matches any. */
	public static SensorInfo[] findSensors(String quantity, String contextType) {
		Vector found = new Vector();
		synchronized (sensors) {
			for (int i = 0; i < sensors.size(); i++) {
				SensorInfo info = (SensorInfo) sensors.elementAt(i);
				if ((quantity == null || quantity.equals(info.getQuantity()))
						&& (contextType == null || contextType.equals(info.getContextType()))) {
					found.addElement(info);
				}
			}
		}
		SensorInfo[] result = new SensorInfo[found.size()];
		found.copyInto(result);
		return result;
	}

	/** Not part of JSR-256: the host's hook. A sensor with the same URL is replaced. */
	public static void register(SensorInfo info) {
		synchronized (sensors) {
			for (int i = 0; i < sensors.size(); i++) {
				if (((SensorInfo) sensors.elementAt(i)).getUrl().equals(info.getUrl())) {
					sensors.setElementAt(info, i);
					return;
				}
			}
			sensors.addElement(info);
		}
	}
}
