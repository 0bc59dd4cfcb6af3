package com.eldaren.email.smime;

public interface AuthorizedIdManager$IdListener {
    void onIdRemoved(String idName);
}
