/*
 * Callback for receiving the battery state after each averaging cycle.
 */
package charger.norberix.org.batterinfo;

public interface CustomBatteryInfoListener {
	public void onReceive(BatteryState batteryState);
}
