package jp.co.calnera.discplus.stubview;

/**
 * Marks the loading row at the end of a list; reaching it loads the next page. Adapters tell rows apart by instanceof and remove them by identity.
 */
public class SpinnerStub {
}
