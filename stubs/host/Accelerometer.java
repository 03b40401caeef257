// Stand-in for a phone's JSR-256 accelerometer. MicroEmulator starts it with
// "--impl host.Accelerometer": it registers the "sensor:" scheme with MicroEmulator's Connector and
// one sensor (quantity "acceleration", context "user", int channels x, y, z in milli-g) with
// SensorManager. The samples come from AccelerometerConnection.
package host;

import java.io.IOException;
import java.util.Map;

import javax.microedition.io.Connection;
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.sensor.ChannelInfo;
import javax.microedition.sensor.SensorInfo;
import javax.microedition.sensor.SensorManager;

import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.ImplementationInitialization;
import org.microemu.microedition.io.ConnectorAdapter;

public class Accelerometer implements ImplementationInitialization, SensorInfo {
	public static final String URL = "sensor:acceleration;contextType=user;model=host";

	private final ChannelInfo[] channels = { new Channel("x"), new Channel("y"), new Channel("z") };

	public void registerImplementation(Map parameters) {
		ImplFactory.registerGCF("sensor", new ConnectorAdapter() {
			public Connection open(String name, int mode, boolean timeouts) throws IOException {
				// Only the text between "sensor:" and the first semicolon is compared.
				// contextType, model, mode and timeouts are all ignored, so any such URL opens
				// this one sensor.
				String quantity = name.substring("sensor:".length());
				int semicolon = quantity.indexOf(';');
				if (semicolon >= 0) {
					quantity = quantity.substring(0, semicolon);
				}
				if (!quantity.equals(getQuantity())) {
					throw new ConnectionNotFoundException("no sensor " + name);
				}
				return new AccelerometerConnection();
			}
		});
		SensorManager.register(this);
	}

	public void notifyMIDletStart() {
	}

	public void notifyMIDletDestroyed() {
		AccelerometerConnection.closeAll();
	}

	public String getQuantity() {
		return "acceleration";
	}

	public String getContextType() {
		return "user";
	}

	public String getUrl() {
		return URL;
	}

	public String getDescription() {
		return "Host accelerometer (x, y, z in milli-g)";
	}

	public ChannelInfo[] getChannelInfos() {
		return channels;
	}

	private static final class Channel implements ChannelInfo {
		private final String name;

		Channel(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}

		public int getDataType() {
			return TYPE_INT;
		}

		public String toString() {
			return "channel " + name + " (int, milli-g)";
		}
	}
}
