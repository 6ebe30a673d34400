/*
 * Builds the BatteryInfo subclass for a read method and picks a read method by probing both
 * sources. The probing overload starts one kernel and one BatteryManager probe. Each probe reports
 * to one shared callback that stores its result in static fields, and the second report picks the
 * method.
 */
package charger.norberix.org.batterinfo;

import android.content.Context;

public class BatteryInfoFactory {

	public interface OnBatterySetup{
		 void onSetupFinished(GetMethod mSelectedMethod);
	}
	
	/**
	 * Static state shared by every setup call; methodCount is reset per call, and the other fields
	 * are overwritten by each probe report.
	 */
	static int methodCount = 0;
	static long kernelAmp = 0;
	static boolean kernelOk = false;
	static long managerAmp = 0;
	static boolean managerOk = false;
	
	public enum GetMethod {
		FromKernel(2), Unknown(0), FromBatteryManager(1);

	    private final int value;
	    
	    private GetMethod(int value) {
	        this.value = value;
	    }

	    public int getValue() { return value; }
	    
	    /**
	     * Maps a stored code back to its constant, or returns null for a code no constant uses,
	     * such as 5.
	     */
	    public static GetMethod fromInt(int value) {
	    	GetMethod[] values = GetMethod.values();
	        for (int i = 0; i < values.length; i++) {
	            if(values[i].getValue() == value){
	                return values[i];
	            }
	        }
	        return null;
	    }
	}

	public static BatteryInfo getBatteryInfo(Context context, GetMethod mMethod,
			boolean repeat) {

		BatteryInfo result;

		// A null mMethod makes the enum switch throw NullPointerException before any case runs.
		switch (mMethod) {
		// Unknown falls back to the BatteryManager reader.
		case Unknown:
		case FromBatteryManager:
			result = new BatteryInfoFromManager(context, repeat);
			break;
		case FromKernel:
			result = new BatteryInfoFromKernel(context, repeat);
			break;
		default:
			throw new IllegalArgumentException();
		}

		return result;
	}

	// Probes both read methods and reports the first one that gives a usable value
	public static void getBatteryInfo(Context mContext, final OnBatterySetup onSetupCallback) {
		
		methodCount = 0;
		
		BatteryInfo.OnProbeFinishedCallback finishedCallback = new BatteryInfo.OnProbeFinishedCallback(){

			@Override
			public void onProbeFinished(GetMethod method,
					long averageAmpere, boolean isOk) {
				methodCount++;
				if( method == GetMethod.FromBatteryManager){
					managerAmp = averageAmpere;
					managerOk = isOk;
				}
				else if( method == GetMethod.FromKernel){
					kernelAmp = averageAmpere;
					kernelOk = isOk;
				}
				
				// Waits for both probes; the fields are kept per method, so arrival order does not
				// matter.
				if(methodCount > 1){
					// BatteryManager wins when both methods gave a non-zero average with no null
					// readings.
					if(managerOk && managerAmp != 0){
						onSetupCallback.onSetupFinished(GetMethod.FromBatteryManager);
					}
					else if(kernelOk && kernelAmp != 0){
						onSetupCallback.onSetupFinished(GetMethod.FromKernel);
					}
					else{
						onSetupCallback.onSetupFinished(GetMethod.Unknown);
					}
				}
			}
		};
		
		BatteryInfo kernelProbe = new BatteryInfoFromKernel(mContext, false);
		kernelProbe.probeAmpere(finishedCallback);
		
		BatteryInfo managerProbe = new BatteryInfoFromManager(mContext, false);
		managerProbe.probeAmpere(finishedCallback);

	}
	
}
