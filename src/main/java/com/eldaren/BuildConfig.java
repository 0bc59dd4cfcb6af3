package com.eldaren;

public final class BuildConfig {
}
