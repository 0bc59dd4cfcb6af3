package com.eldaren.email.exchange;

public final class BuildConfig {
}
