package com.eldaren.email.model.contact;

import com.google.gson.annotations.SerializedName;

public class GoogleContactsEntry$YomiName{
    /**
     * Gson reads and writes this under the JSON key "$t". The kind field uses the attribute
     * annotation.
     */
    @SerializedName("$t")
    private String text;
    @SerializedAttribute
    private String kind;

    public GoogleContactsEntry$YomiName(){}

    public GoogleContactsEntry$YomiName(String text, String kind){
        this.text = text;
        this.kind = kind;
    }

    public String getKind(){
        return kind;
    }

    public String getText(){
        return text;
    }
}
