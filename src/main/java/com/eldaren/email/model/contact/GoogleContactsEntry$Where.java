package com.eldaren.email.model.contact;

public class GoogleContactsEntry$Where {

    /**
     * Package-private, so code in this package can read it directly.
     */
    @SerializedAttribute
    String address;

    public GoogleContactsEntry$Where() {
    }

    public void setAddress(String address) {
        this.address = address;
    }
}
