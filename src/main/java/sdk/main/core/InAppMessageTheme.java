/*
 * Immutable set of optional colours that ModuleIAM applies to a message dialog whenever Config
 * holds a theme.
 */
package sdk.main.core;

/** Colours of in-app messages as "#RRGGBB" strings; null keeps the default. */
public class InAppMessageTheme {
    public final String titleColor;
    public final String descriptionColor;
    /**
     * Applied to the whole message layout, not only the text.
     */
    public final String bgColor;
    public final String actionLabelColor;
    public final String actionBgColor;

    /**
     * Each value reaches Color.parseColor only when a message is shown, so unparsable text fails
     * then, not here.
     */
    public InAppMessageTheme(String titleColor, String descriptionColor, String bgColor, String actionLabelColor, String actionBgColor) {
        this.titleColor = titleColor;
        this.descriptionColor = descriptionColor;
        this.bgColor = bgColor;
        this.actionLabelColor = actionLabelColor;
        this.actionBgColor = actionBgColor;
    }
}
