package com.eldaren.email.security;

import java.security.cert.X509Certificate;

public interface SSLUtils$CertificateKeeper{
        X509Certificate[] getCertificates();
    }
