// Stand-in for the Logentries Android logger: the library and its hosted log service are not
// available here, so entries go to the Android log.
package logentries.android.logger;

import android.content.Context;
import android.util.Log;

import java.io.IOException;

public class LogentriesLogger {

    private static final String TAG = "Logentries";

    /**
     * The arguments configure the hosted service (token, data hub, trace id) and are not used.
     * The SDK throws IOException for an invalid token; the stand-in never does.
     */
    public static LogentriesLogger createInstance(Context context, boolean useHttpPost, boolean useSsl,
            boolean isUsingDataHub, String dataHubAddr, int dataHubPort, String token,
            boolean logHostName) throws IOException {
        return new LogentriesLogger();
    }

    public void log(String message) {
        Log.i(TAG, message);
    }
}
