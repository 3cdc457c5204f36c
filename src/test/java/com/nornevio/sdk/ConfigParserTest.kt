/*
 * Calls ConfigParser.parse directly and checks its verdicts. A valid document comes back with its
 * revision and app name, and a refused one throws ConfigException whose reason is the Failure
 * asserted.
 */
package com.nornevio.sdk

import android.app.Application
import com.nornevio.sdk.AppOpsClient.Failure
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ConfigParserTest {
    private val appKey = "app_0123456789abcdef0123456789abcdef"
    private val options = AppOpsOptions.Builder(appKey, "https://ops.example.com").build()

    /**
     * Key and package can be overridden to test the identity check; revision is fixed at 3.
     */
    private fun document(key: String = appKey, packageName: String = "com.example.movielab") = """
        {"schemaVersion":1,"appKey":"$key","revision":3,"publishedAt":"2026-12-01T08:00:00Z",
         "app":{"platform":"android","packageName":"$packageName","name":"MovieLab","enabled":true},
         "features":{"ads":true,"updates":true,"announcements":true}}
    """.trimIndent()

    /**
     * fail() throws an AssertionError, not a ConfigException, so an accepted document fails the
     * test; returning NONE only satisfies the return type.
     */
    private fun failureOf(json: String): Failure = try {
        ConfigParser.parse(json, options, "com.example.movielab")
        fail("accepted $json")
        Failure.NONE
    } catch (error: ConfigParser.ConfigException) {
        error.reason
    }

    @Test
    fun acceptsValidDocumentAndRefusesOtherIdentity() {
        val config = ConfigParser.parse(document(), options, "com.example.movielab")
        assertEquals(3L, config.revision)
        assertEquals("MovieLab", config.appName)

        // A different app key or package name is refused as APP_IDENTITY.
        assertEquals(Failure.APP_IDENTITY, failureOf(document(key = "app_ffffffffffffffffffffffffffffffff")))
        assertEquals(Failure.APP_IDENTITY, failureOf(document(packageName = "com.other.app")))
    }

    @Test
    fun refusesMalformedDocuments() {
        // Trailing content after the object is a JSON_FORMAT failure. An unsupported schema
        // version and a top-level array both count as SCHEMA.
        assertEquals(Failure.JSON_FORMAT, failureOf(document() + " {}"))
        assertEquals(Failure.SCHEMA, failureOf(document().replace("\"schemaVersion\":1", "\"schemaVersion\":2")))
        assertEquals(Failure.SCHEMA, failureOf("[]"))
    }
}
