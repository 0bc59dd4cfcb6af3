package com.eldaren.email.service;
