/*
 * Link and Category hold the attributes marked @SerializedAttribute as plain strings. Link's
 * setters take any string, and its getters map the stored rel or type to an enum by exact
 * comparison, returning null when nothing matches. An unknown rel or type therefore stays in the
 * field as given, even though getRel or getType reports null for it. Category does no mapping at
 * all.
 */
package com.eldaren.email.api.model.contact;

/**
 * Atom feed pieces of the GData contacts API that entries carry: links and categories.
 */
public class GoogleContactsFeed {

    public static class Link {
        @SerializedAttribute
        private String rel;

        @SerializedAttribute
        private String type;

        @SerializedAttribute
        private String href;

        /**
         * Returns null when the rel string is not one of the listed values.
         */
        public Link.REL getRel() {
            return Link.REL.fromValue(rel);
        }

        public void setRel(String rel) {
            this.rel = rel;
        }

        /**
         * Same lookup as getRel: a type that is absent or not listed comes back as null.
         */
        public Link.Type getType() {
            return Link.Type.fromValue(type);
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getHref() {
            return href;
        }

        public void setHref(String href) {
            this.href = href;
        }

        /**
         * Plain Atom relations are short words, while GData-specific ones are full URIs; fromValue
         * compares the whole string, so a short form such as "photo" matches nothing.
         */
        public enum REL {
            SELF("self"), EDIT("edit"), NEXT("next"), PREVIOUS("previous"),
            ALTERNATE("alternate"), FEED("http://schemas.google.com/g/2005#feed"),
            POST("http://schemas.google.com/g/2005#post"),
            BATCH("http://schemas.google.com/g/2005#batch"),
            PHOTO("http://schemas.google.com/contacts/2008/rel#photo"),
            EDIT_PHOTO("http://schemas.google.com/contacts/2008/rel#edit-photo");

            private String value;

            REL(String value) {
                this.value = value;
            }

            /**
             * Scans values() in declaration order with equals, which is case-sensitive, so "Self"
             * gives null; a null input skips the scan and returns null.
             */
            public static Link.REL fromValue(String value) {
                if (value != null) {
                    for (Link.REL rel : values()) {
                        if (rel.value.equals(value)) {
                            return rel;
                        }
                    }
                }
                return null;
            }

            public String getValue() {
                return value;
            }
        }

        public enum Type {
            ATOM_XML("application/atom+xml"), HTML("text/html"), IMAGE("image/*");

            private String value;

            Type(String value) {
                this.value = value;
            }

            public static Link.Type fromValue(String value) {
                if (value != null) {
                    for (Link.Type type : values()) {
                        if (type.value.equals(value)) {
                            return type;
                        }
                    }
                }
                return null;
            }

            public String getValue() {
                return value;
            }
        }
    }

    /**
     * Scheme and term have no lookup, so any value passes through unchanged.
     */
    public static class Category {
        @SerializedAttribute
        private String scheme;

        @SerializedAttribute
        private String term;

        public String getScheme() {
            return scheme;
        }

        public void setScheme(String scheme) {
            this.scheme = scheme;
        }

        public String getTerm() {
            return term;
        }

        public void setTerm(String term) {
            this.term = term;
        }
    }
}
