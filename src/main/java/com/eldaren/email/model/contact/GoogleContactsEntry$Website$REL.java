package com.eldaren.email.model.contact;

public enum GoogleContactsEntry$Website$REL{
        BLOG("blog"),
        FTP("ftp"),
        HOME("home"),
        HOME_PAGE("home-page"),
        OTHER("other"),
        PROFILE("profile"),
        WORK("work");

        private final String value;

        GoogleContactsEntry$Website$REL(String value){
            this.value = value;
        }

        /**
         * Matches the wire value (for example "home-page") rather than the constant name, exactly
         * and case-sensitively. Null or unrecognized input returns null.
         */
        public static GoogleContactsEntry$Website$REL fromValue(String v){
            GoogleContactsEntry$Website$REL[] rels;
            int length = (rels = values()).length;

            for(int i = 0; i < length; ++i) {
                GoogleContactsEntry$Website$REL e = rels[i];
                if(e.value.equals(v)) {
                    return e;
                }
            }

            return null;
        }

        public String getValue() {
            return this.value;
        }
    }
