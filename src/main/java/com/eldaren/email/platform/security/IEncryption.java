/*
 * Contract for wrapping an output stream to encrypt and an input stream to decrypt.
 */
package com.eldaren.email.platform.security;

import java.io.InputStream;
import java.io.OutputStream;

public interface IEncryption {

	OutputStream wrapEncryptOutput(OutputStream outputStream);
	InputStream wrapDecryptInput(InputStream inputStream);

}
