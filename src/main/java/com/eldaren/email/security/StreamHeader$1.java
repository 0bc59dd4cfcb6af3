package com.eldaren.email.security;
