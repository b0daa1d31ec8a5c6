// Stand-in for the Urban Airship push SDK: the options UAirship.takeOff is given (no settings, no server).
package com.urbanairship;

import android.content.Context;

public class AirshipConfigOptions {

	public static AirshipConfigOptions loadDefaultOptions(Context context) {
		// This reads no airshipconfig.properties file.
		return new AirshipConfigOptions();
	}
}
