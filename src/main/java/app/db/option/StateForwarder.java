/*
 * Adapts a StateHandler to StateListener, passing each show and hide call straight to the wrapped
 * handler.
 */
package app.db.option;

public class StateForwarder implements StateListener {
    public StateHandler delegate;
    
    public StateForwarder(StateHandler handler) {
        this.delegate = handler;
    }
    
    @Override
    public void show() {
        delegate.show();
    }

    @Override
    public void hide() {
        delegate.hide();
    }
}
