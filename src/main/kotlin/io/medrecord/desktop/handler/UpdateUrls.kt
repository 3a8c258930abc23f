/*
 * Holds the URL of the JSON metadata that describes the latest desktop version.
 */
package io.medrecord.desktop.handler

object UpdateUrls {

    val versionMetadataUrl: String =
        "https://downloads.example/" +
                "desktop-app/latest-version.json"

}
