package jp.co.calnera.discplus.stubview;

/**
 * Marks the footer row that ends a list. Adapters tell rows apart by instanceof and remove them by identity.
 */
public class FooterStub {
}
