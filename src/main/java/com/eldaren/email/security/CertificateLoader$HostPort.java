package com.eldaren.email.security;

public class CertificateLoader$HostPort {
}
