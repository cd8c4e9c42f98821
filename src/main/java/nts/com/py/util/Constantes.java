/*
 * Holds one shared constant, the signing app's version number, as a long.
 */
package nts.com.py.util;

public class Constantes {

	public static final long APP_SIGN_VERSION = 1;
}
