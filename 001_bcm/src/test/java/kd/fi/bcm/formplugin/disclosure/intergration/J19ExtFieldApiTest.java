/*
 * Calls both web API plugins with the same small JSON body. Each must answer with a result that
 * contains the deprecation message and code 000001.
 */
package kd.fi.bcm.formplugin.disclosure.intergration;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;

/** J19: the two external-field web APIs are retired; both answer a failure with code 000001. */
class J19ExtFieldApiTest {

    @Test
    void bothApisAnswerThatTheyAreDeprecated() {
        for (Class<?> api : new Class<?>[] {GetExFiledInfoServerPlugin.class, getExtModelAndFieldServerPlugin.class}) {
            String out = Launcher.run("webapi", api.getName(), "{\"model\":\"M1\"}");
            assertTrue(out.startsWith("result: ") && out.contains("Interface has been deprecated!") && out.contains("000001"), out);
        }
    }
}
