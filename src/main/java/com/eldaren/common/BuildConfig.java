package com.eldaren.common;

public final class BuildConfig {
}
