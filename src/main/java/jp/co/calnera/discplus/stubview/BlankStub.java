package jp.co.calnera.discplus.stubview;

/**
 * Marks the blank row shown when a list has nothing to show. Adapters tell rows apart by instanceof and remove them by identity.
 */
public class BlankStub {
}
