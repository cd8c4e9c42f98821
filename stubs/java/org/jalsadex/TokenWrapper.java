/*
 * Stand-in for the org.jalsadex signing library, which no registry serves: only what Token calls.
 * It reaches the token through the JDK's SunPKCS11 provider.
 */
package org.jalsadex;

import java.io.File;
import java.security.AuthProvider;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;

import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;

public class TokenWrapper {

	public enum RESULTADOS_TOKEN {
		INICIALIZADO, PIN_INCORRECTO, PIN_INVALIDO, DISPOSITIVO_NO_ENCONTRADO, CERTIFICADO_EXPIRADO
	}

	private String[] driverPath;
	private Provider provider;
	PrivateKey key;
	private Certificate[] chain;

	public void setDriverPath(String[] driverPath) {
		this.driverPath = driverPath;
	}

	public RESULTADOS_TOKEN initToken(String pin) {
		String driver = Arrays.stream(driverPath).map(String::trim).filter(path -> new File(path).isFile()).findFirst().orElse(null);
		if (driver == null) {
			return RESULTADOS_TOKEN.DISPOSITIVO_NO_ENCONTRADO;
		}
		try {
			provider = Security.getProvider("SunPKCS11").configure("--name=token\nlibrary=" + driver);
			// installed, so that a Signature for the token's key finds it
			Security.addProvider(provider);
			KeyStore store = KeyStore.getInstance("PKCS11", provider);
			store.load(null, pin.toCharArray());
			for (String alias : Collections.list(store.aliases())) {
				if (store.isKeyEntry(alias)) {
					key = (PrivateKey) store.getKey(alias, null);
					chain = store.getCertificateChain(alias);
					((X509Certificate) chain[0]).checkValidity();
					return RESULTADOS_TOKEN.INICIALIZADO;
				}
			}
		} catch (CertificateException e) {
			return RESULTADOS_TOKEN.CERTIFICADO_EXPIRADO;
		} catch (Exception e) {
			// SunPKCS11 answers CKR_PIN_INCORRECT with a FailedLoginException, other refusals with a LoginException
			for (Throwable cause = e; cause != null; cause = cause.getCause()) {
				if (cause instanceof LoginException) {
					return cause instanceof FailedLoginException ? RESULTADOS_TOKEN.PIN_INCORRECTO : RESULTADOS_TOKEN.PIN_INVALIDO;
				}
			}
		}
		return RESULTADOS_TOKEN.DISPOSITIVO_NO_ENCONTRADO;
	}

	public Certificate[] getChain() {
		return chain;
	}

	public void destroy() {
		if (provider != null) {
			try {
				((AuthProvider) provider).logout();
			} catch (LoginException e) {
				e.printStackTrace();
			}
			Security.removeProvider(provider.getName());
			provider = null;
		}
	}
}
