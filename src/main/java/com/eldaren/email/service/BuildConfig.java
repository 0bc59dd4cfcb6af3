package com.eldaren.email.service;

public final class BuildConfig {
}
