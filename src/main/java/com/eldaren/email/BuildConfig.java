package com.eldaren.email;

public final class BuildConfig {
}
