package nl.welnofen.singers;

/**
 * The owner that a TrackInfo belongs to.
 */
interface TrackOwner {
}
