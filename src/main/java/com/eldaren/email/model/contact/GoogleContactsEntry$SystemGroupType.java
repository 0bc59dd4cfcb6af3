package com.eldaren.email.model.contact;

public enum GoogleContactsEntry$SystemGroupType{
        My_Contacts("Contacts"),
        Friends("Friends"),
        Family("Family"),
        Coworkers("Coworkers");

        private String label;
        GoogleContactsEntry$SystemGroupType(String label){
            this.label = label;
        }

        /**
         * Matches the label exactly and case-sensitively, not the constant name, so "Contacts"
         * gives My_Contacts. Null or unknown input returns null.
         */
        public static GoogleContactsEntry$SystemGroupType fromLabel(String source){
            if(source == null)
                return null;
            for(GoogleContactsEntry$SystemGroupType m : values()){
                if(m.label.equals(source)){
                    return m;
                }
            }
            return null;
        }

        public String getLabel(){
            return label;
        }
    }
