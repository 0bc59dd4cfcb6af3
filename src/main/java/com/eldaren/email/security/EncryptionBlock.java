package com.eldaren.email.security;

/*
 * Block layout: encrypted flag, cipher size (2 bytes), raw size (2 bytes), then the data from dataOffset.
 * An encrypted block always takes dataOffset + blockSize + footerSize bytes,
 * a plain block takes dataOffset + raw size bytes.
 */
public class EncryptionBlock {
}
