package nts.com.py.util;

public class Constantes {

	public static final long APP_SING_VERSION = 1;
}
