package com.eldaren.email.model;
