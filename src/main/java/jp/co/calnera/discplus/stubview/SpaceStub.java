package jp.co.calnera.discplus.stubview;

/**
 * Marks an empty cell that fills the last row of a grid. Adapters tell rows apart by instanceof and remove them by identity.
 */
public class SpaceStub {
}
