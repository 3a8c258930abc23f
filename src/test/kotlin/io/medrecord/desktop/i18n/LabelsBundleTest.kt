/*
 * Loads the English and Dutch label bundles from the classpath and compares their sorted key sets,
 * so a key present in only one bundle fails the test.
 */
package io.medrecord.desktop.i18n

import java.util.Properties
import kotlin.test.Test
import kotlin.test.assertEquals

class LabelsBundleTest {
    /**
     * Read as UTF-8 from the classpath. The !! fails the test at once if a bundle is missing.
     */
    private fun keys(name: String) = Properties().apply {
        LabelsBundleTest::class.java.getResourceAsStream("/io/medrecord/desktop/i18n/$name.properties")!!.reader(Charsets.UTF_8).use { load(it) }
    }.stringPropertyNames().sorted()

    @Test
    fun dutchHoldsEveryEnglishLabel() {
        assertEquals(keys("labels"), keys("labels_nl"))
    }
}
