/*
 * A single yes-or-no hook, given no arguments, so it decides without seeing the choice.
 */
package nl.welnofen.singers;

/**
 * Policy that ActivityChooserModel asks before it hands out a chosen activity: true means the
 * choice was handled here, so chooseActivity returns null and records no history.
 */
interface OnChooseActivityListener {
    boolean onChooseActivity();
}
