/*
 * Holds one contact picture as SearchGalParser.parsePicture reads it: its own status and its raw
 * bytes.
 */
package com.eldaren.email.exchange.eas.searchgal;

public class SearchGalPicture {

    private int status;

    private byte[] data;

    public void setStatus(int status) {
        this.status = status;
    }

    public void setData(byte[] data) {
        this.data = data;
    }
}
