/*
 * Checks that one process loads only one native core: after the sing-box library loads,
 * CoreRuntime names it as owner and rejects a claim by xray. The rejection message must contain a
 * fixed phrase. A repeat claim by the owner still succeeds.
 */
package expo.modules.xraycore

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

class CoreRuntimeTest {

    /**
     * Path to the native library, supplied as a JVM system property.
     */
    private val library = System.getProperty("native.cores")

    @Test
    fun firstCoreOwnsTheProcessAndIsTheOnlyOneLoaded() {
        assertFalse(CoreRuntime.isLoadedFile("libsingbox.so"))
        GcSbCore.load(library)
        assertTrue(CoreRuntime.owns("singbox"))
        assertTrue(CoreRuntime.isLoadedFile("libsingbox.so"))
        assertFalse(CoreRuntime.isLoadedFile("libxrayjoly.so"))

        try {
            CoreRuntime.claim("xray")
            fail("a second core was let in")
        } catch (e: IllegalStateException) {
            assertTrue(e.message!!, e.message!!.contains("перезапустите приложение"))
        }
        assertFalse(CoreRuntime.owns("xray"))
        CoreRuntime.claim("singbox")
        assertEquals("sing-box stand-in 1.0.0", GcSbCore.gcVersion())
    }
}
