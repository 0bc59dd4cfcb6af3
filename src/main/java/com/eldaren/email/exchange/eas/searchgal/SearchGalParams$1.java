package com.eldaren.email.exchange.eas.searchgal;

/* synthetic */ class SearchGalParams$1 {
}
