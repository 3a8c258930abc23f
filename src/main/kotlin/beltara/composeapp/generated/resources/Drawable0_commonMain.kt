/*
 * Declares the drawable resources as DrawableResource values that are built on first use and then
 * cached. They are reached through Res.drawable extension getters and through a collector that
 * fills a name-keyed map. Each resource has three parts: a private init function that creates it
 * with an id and file path, a lazily delegated property in a private holder object that calls that
 * function once, and an extension getter that returns the property. A new drawable needs all three
 * parts plus a collector line, or it will be missing from allDrawableResources.
 */
package beltara.composeapp.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem

@OptIn(InternalResourceApi::class)
private object CommonMainDrawable0 {
    public val ai_agent_icon: DrawableResource by 
        lazy { init_ai_agent_icon() }

    public val app_icon: DrawableResource by 
        lazy { init_app_icon() }

    public val appointment_icon: DrawableResource by 
        lazy { init_appointment_icon() }

    public val compose_multiplatform: DrawableResource by 
        lazy { init_compose_multiplatform() }

    public val healthtalk_with_slogan: DrawableResource by 
        lazy { init_healthtalk_with_slogan() }

    public val light_bulb: DrawableResource by 
        lazy { init_light_bulb() }

    public val microsoft_icon: DrawableResource by 
        lazy { init_microsoft_icon() }

    public val profile_menu_icon: DrawableResource by 
        lazy { init_profile_menu_icon() }

    public val redirect_icon: DrawableResource by 
        lazy { init_redirect_icon() }

    public val talks_menu_icon: DrawableResource by 
        lazy { init_talks_menu_icon() }

    public val template_menu_icon: DrawableResource by 
        lazy { init_template_menu_icon() }
}

@InternalResourceApi
internal fun _collectCommonMainDrawable0Resources(map: MutableMap<String, DrawableResource>) {
  map.put("ai_agent_icon", CommonMainDrawable0.ai_agent_icon)
  map.put("app_icon", CommonMainDrawable0.app_icon)
  map.put("appointment_icon", CommonMainDrawable0.appointment_icon)
  map.put("compose_multiplatform", CommonMainDrawable0.compose_multiplatform)
  map.put("healthtalk_with_slogan", CommonMainDrawable0.healthtalk_with_slogan)
  map.put("light_bulb", CommonMainDrawable0.light_bulb)
  map.put("microsoft_icon", CommonMainDrawable0.microsoft_icon)
  map.put("profile_menu_icon", CommonMainDrawable0.profile_menu_icon)
  map.put("redirect_icon", CommonMainDrawable0.redirect_icon)
  map.put("talks_menu_icon", CommonMainDrawable0.talks_menu_icon)
  map.put("template_menu_icon", CommonMainDrawable0.template_menu_icon)
}

@OptIn(InternalResourceApi::class)
internal val Res.drawable.ai_agent_icon: DrawableResource
  get() = CommonMainDrawable0.ai_agent_icon

/**
 * The id is "drawable:" plus the name. The set holds one ResourceItem with an empty qualifier set,
 * so this PNG is the only candidate for every configuration.
 */
@OptIn(InternalResourceApi::class)
private fun init_ai_agent_icon(): DrawableResource = DrawableResource(
  "drawable:ai_agent_icon",
    setOf(
      ResourceItem(setOf(),
    "composeResources/beltara.composeapp.generated.resources/drawable/ai_agent_icon.png", -1, -1),
    )
)

@OptIn(InternalResourceApi::class)
internal val Res.drawable.app_icon: DrawableResource
  get() = CommonMainDrawable0.app_icon

@OptIn(InternalResourceApi::class)
private fun init_app_icon(): DrawableResource = DrawableResource(
  "drawable:app_icon",
    setOf(
      ResourceItem(setOf(),
    "composeResources/beltara.composeapp.generated.resources/drawable/app_icon.png", -1, -1),
    )
)

@OptIn(InternalResourceApi::class)
internal val Res.drawable.appointment_icon: DrawableResource
  get() = CommonMainDrawable0.appointment_icon

@OptIn(InternalResourceApi::class)
private fun init_appointment_icon(): DrawableResource = DrawableResource(
  "drawable:appointment_icon",
    setOf(
      ResourceItem(setOf(),
    "composeResources/beltara.composeapp.generated.resources/drawable/appointment_icon.png", -1, -1),
    )
)

@OptIn(InternalResourceApi::class)
internal val Res.drawable.compose_multiplatform: DrawableResource
  get() = CommonMainDrawable0.compose_multiplatform

/**
 * Unlike the PNG entries, this resource points to an XML file, and that file name uses a hyphen
 * where the property name has an underscore.
 */
@OptIn(InternalResourceApi::class)
private fun init_compose_multiplatform(): DrawableResource = DrawableResource(
  "drawable:compose_multiplatform",
    setOf(
      ResourceItem(setOf(),
    "composeResources/beltara.composeapp.generated.resources/drawable/compose-multiplatform.xml", -1, -1),
    )
)

@OptIn(InternalResourceApi::class)
internal val Res.drawable.healthtalk_with_slogan: DrawableResource
  get() = CommonMainDrawable0.healthtalk_with_slogan

/**
 * This resource points to an .svg file rather than a PNG; the item is still a single unqualified
 * variant.
 */
@OptIn(InternalResourceApi::class)
private fun init_healthtalk_with_slogan(): DrawableResource = DrawableResource(
  "drawable:healthtalk_with_slogan",
    setOf(
      ResourceItem(setOf(),
    "composeResources/beltara.composeapp.generated.resources/drawable/healthtalk_with_slogan.svg", -1, -1),
    )
)

@OptIn(InternalResourceApi::class)
internal val Res.drawable.light_bulb: DrawableResource
  get() = CommonMainDrawable0.light_bulb

/**
 * The file name light-bulb.png keeps its hyphen, while the id and property name use light_bulb.
 */
@OptIn(InternalResourceApi::class)
private fun init_light_bulb(): DrawableResource = DrawableResource(
  "drawable:light_bulb",
    setOf(
      ResourceItem(setOf(),
    "composeResources/beltara.composeapp.generated.resources/drawable/light-bulb.png", -1, -1),
    )
)

@OptIn(InternalResourceApi::class)
internal val Res.drawable.microsoft_icon: DrawableResource
  get() = CommonMainDrawable0.microsoft_icon

@OptIn(InternalResourceApi::class)
private fun init_microsoft_icon(): DrawableResource = DrawableResource(
  "drawable:microsoft_icon",
    setOf(
      ResourceItem(setOf(),
    "composeResources/beltara.composeapp.generated.resources/drawable/microsoft_icon.png", -1, -1),
    )
)

@OptIn(InternalResourceApi::class)
internal val Res.drawable.profile_menu_icon: DrawableResource
  get() = CommonMainDrawable0.profile_menu_icon

@OptIn(InternalResourceApi::class)
private fun init_profile_menu_icon(): DrawableResource = DrawableResource(
  "drawable:profile_menu_icon",
    setOf(
      ResourceItem(setOf(),
    "composeResources/beltara.composeapp.generated.resources/drawable/profile_menu_icon.png", -1, -1),
    )
)

@OptIn(InternalResourceApi::class)
internal val Res.drawable.redirect_icon: DrawableResource
  get() = CommonMainDrawable0.redirect_icon

/**
 * This has the same shape as the other PNG entries: a single item whose path sits under the
 * package's drawable folder.
 */
@OptIn(InternalResourceApi::class)
private fun init_redirect_icon(): DrawableResource = DrawableResource(
  "drawable:redirect_icon",
    setOf(
      ResourceItem(setOf(),
    "composeResources/beltara.composeapp.generated.resources/drawable/redirect_icon.png", -1, -1),
    )
)

@OptIn(InternalResourceApi::class)
internal val Res.drawable.talks_menu_icon: DrawableResource
  get() = CommonMainDrawable0.talks_menu_icon

@OptIn(InternalResourceApi::class)
private fun init_talks_menu_icon(): DrawableResource = DrawableResource(
  "drawable:talks_menu_icon",
    setOf(
      ResourceItem(setOf(),
    "composeResources/beltara.composeapp.generated.resources/drawable/talks_menu_icon.png", -1, -1),
    )
)

@OptIn(InternalResourceApi::class)
internal val Res.drawable.template_menu_icon: DrawableResource
  get() = CommonMainDrawable0.template_menu_icon

/**
 * This is the last drawable; the collector above includes it under the key "template_menu_icon".
 */
@OptIn(InternalResourceApi::class)
private fun init_template_menu_icon(): DrawableResource = DrawableResource(
  "drawable:template_menu_icon",
    setOf(
      ResourceItem(setOf(),
    "composeResources/beltara.composeapp.generated.resources/drawable/template_menu_icon.png", -1, -1),
    )
)
