package com.eldaren.email.ui.list.view;
