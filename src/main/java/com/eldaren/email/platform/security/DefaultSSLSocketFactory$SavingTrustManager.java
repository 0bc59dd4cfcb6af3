package com.eldaren.email.platform.security;
