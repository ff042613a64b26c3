/*
 * Passes all five theme colors unchanged to the core theme constructor, adding nothing else.
 */
package ir.beltetra.android.sdk

class InAppMessageTheme(
    titleColor: String?,
    descriptionColor: String?,
    bgColor: String?,
    actionLabelColor: String?,
    actionBgColor: String?
) : sdk.main.core.InAppMessageTheme(
    titleColor, descriptionColor, bgColor, actionLabelColor, actionBgColor
)
