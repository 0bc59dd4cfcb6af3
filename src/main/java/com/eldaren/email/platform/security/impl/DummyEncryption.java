/*
 * Pass-through IEncryption: both wrap methods hand back the stream they receive, so data is
 * written and read unchanged.
 */
package com.eldaren.email.platform.security.impl;

import com.eldaren.email.platform.security.IEncryption;

import java.io.InputStream;
import java.io.OutputStream;

public class DummyEncryption implements IEncryption {

	@Override
	public OutputStream wrapEncryptOutput(OutputStream outputStream) {
		return outputStream;
	}

	@Override
	public InputStream wrapDecryptInput(InputStream inputStream) {
		return inputStream;
	}

}
