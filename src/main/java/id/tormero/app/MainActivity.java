/*
 * Launches the Capacitor bridge activity, registering both app plugins before super.onCreate
 * builds the bridge, so JavaScript can reach them.
 */
package id.tormero.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(FakeGpsPlugin.class);
        registerPlugin(AppUtilsPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
