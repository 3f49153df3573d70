/*
 * Callback interface with a single method that receives an arbitrary Object payload.
 */
package jp.co.calnera.discpluslib.utilities.callbacks;

public interface AlertActionCallback {

	void execute( Object payload );
}
