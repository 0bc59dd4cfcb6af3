/*
 * Abstract filter stream for sources that may be encrypted; subclasses report whether the data is
 * encrypted, give the decrypted length, and decrypt a whole file into a chunk.
 */
package com.eldaren.email.platform.security;

import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public abstract class DecryptingInputStream extends FilterInputStream {
    static public class DecryptedChunk {
        public byte[] data;
        public int length;
    }

    protected DecryptingInputStream(InputStream in) { super(in); }

    /**
     * 解密指定文件
     * @return 解密后的明文信息
     */
    public abstract DecryptedChunk decryptFile(File path) throws IOException;
    public abstract boolean isEncrypted();
    public abstract long getDecryptedLength() throws IOException;
}
