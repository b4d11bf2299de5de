/*
 * Carries a StateListener and an ItemCallback as public fields, adding no behavior.
 */
package app.asset;

import app.db.option.ItemCallbacks;
import app.db.option.StateListener;

public class AttachmentSession implements ItemCallbacks
{
    public StateListener context;
    public ItemCallbacks.ItemCallback listener;

}
