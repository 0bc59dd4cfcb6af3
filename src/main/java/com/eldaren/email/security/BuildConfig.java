package com.eldaren.email.security;

public final class BuildConfig {

}
