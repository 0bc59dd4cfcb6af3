package com.eldaren.email.smtp;

public final class BuildConfig {
}
