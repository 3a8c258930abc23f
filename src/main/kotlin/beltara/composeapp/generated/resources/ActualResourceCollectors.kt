/*
 * Builds name-keyed maps of every resource kind and exposes them as extension properties on Res.
 * Each map sits behind a Kotlin lazy, so its builder runs once, on the first read of the matching
 * property, and later reads return that same map. Only the drawable map gets entries; the string,
 * string array, plural and font maps stay empty.
 */
package beltara.composeapp.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.PluralStringResource
import org.jetbrains.compose.resources.StringArrayResource
import org.jetbrains.compose.resources.StringResource

@OptIn(InternalResourceApi::class)
private val allDrawableResourcesLazy = lazy {
    val result: MutableMap<String, DrawableResource> = mutableMapOf()
    
    // The collector reads every drawable holder property, so this one call also forces each
    // DrawableResource to be created. Keys are resource names, and a repeated name would replace
    // the earlier entry.
    _collectCommonMainDrawable0Resources(result)
    
    result
}

/**
 * No collector is called here, so allStringResources is always an empty map; the same holds for
 * the next three builders.
 */
private val allStringResourcesLazy = lazy {
    val result: MutableMap<String, StringResource> = mutableMapOf()
    
    
    result
}

private val allStringArrayResourcesLazy = lazy {
    val result: MutableMap<String, StringArrayResource> = mutableMapOf()
    
    
    result
}

private val allPluralStringResourcesLazy = lazy {
    val result: MutableMap<String, PluralStringResource> = mutableMapOf()
    
    
    result
}

private val allFontResourcesLazy = lazy {
    val result: MutableMap<String, FontResource> = mutableMapOf()
    
    
    result
}

/**
 * The default lazy mode is synchronized, so concurrent first reads still build each map only once.
 */
internal val Res.allDrawableResources: Map<String, DrawableResource>
    get() = allDrawableResourcesLazy.value

internal val Res.allStringResources: Map<String, StringResource>
    get() = allStringResourcesLazy.value

internal val Res.allStringArrayResources: Map<String, StringArrayResource>
    get() = allStringArrayResourcesLazy.value

internal val Res.allPluralStringResources: Map<String, PluralStringResource>
    get() = allPluralStringResourcesLazy.value

internal val Res.allFontResources: Map<String, FontResource>
    get() = allFontResourcesLazy.value
