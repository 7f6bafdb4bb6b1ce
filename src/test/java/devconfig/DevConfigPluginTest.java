/*
 * Checks that the value given to the static DevConfigPlugin.setDevConfig is what getDevConfig
 * answers over the flutter_dev channel, and that an unknown method is reported as not implemented.
 */
package devconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import base.ui.host.Dart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DevConfigPluginTest {

    @Test
    public void getDevConfigAnswersTheValueSetAndOtherMethodsAreNotImplemented() {
        DevConfigPlugin.setDevConfig(3);
        Dart dart = new Dart();
        assertEquals(3, dart.call("com.belribex/flutter_dev", "getDevConfig", null).value);
        assertTrue(dart.call("com.belribex/flutter_dev", "other", null).notImplemented);
    }
}
