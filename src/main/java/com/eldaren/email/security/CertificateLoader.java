package com.eldaren.email.security;

import java.util.concurrent.TimeUnit;

public class CertificateLoader {
    private static final int TIMEOUT_MILLIS = (int) TimeUnit.SECONDS.toMillis(10);
}
