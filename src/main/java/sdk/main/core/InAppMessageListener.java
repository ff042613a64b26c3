/*
 * Callback that Config carries and ModuleIAM calls before dismissing the clicked message's dialog.
 */
package sdk.main.core;

import sdk.main.core.inappmessaging.model.message.IAMMessage;

public interface InAppMessageListener {
    /** Called when the action button of a shown message is clicked. */
    void onActionClicked(IAMMessage message);
}
