// Stand-in for JSR-256's javax.microedition.sensor.Data: only the members that are called.
package javax.microedition.sensor;

public interface Data {
	int[] getIntValues();
}
