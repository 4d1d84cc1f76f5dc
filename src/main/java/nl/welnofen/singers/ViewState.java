package nl.welnofen.singers;

/**
 * The state handed to ActionHandler.prepareView.
 */
public final class ViewState {
}
