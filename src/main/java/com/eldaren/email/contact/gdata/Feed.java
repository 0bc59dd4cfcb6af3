/*
 * Holds the metadata of a feed: etag, id, title, subtitle, paging numbers, links, categories,
 * authors and contributors. Text values are wrapped in ContactEntry2.TextValue. The three paging
 * numbers are stored as decimal strings and read back through getIntValue, with 0 when never set.
 * The nested Author, Category and Link types are plain holders filled through setters. Link turns
 * its raw rel and type strings into enum values only when they are read.
 */
package com.eldaren.email.contact.gdata;

import com.eldaren.email.codec.TextUtils2;
import com.eldaren.email.contact.gdata.ContactEntry2.TextValue;

import java.util.ArrayList;
import java.util.List;

public class Feed {

    private String etag;

    private TextValue subtitle;
    /**
     * The fully qualified name refers to the same imported TextValue type.
     */
    private com.eldaren.email.contact.gdata.ContactEntry2.TextValue feedId;
    private List<Link> links;
    private List<Category> categories;
    private TextValue totalResults;
    private TextValue title;
    private TextValue itemsPerPage;
    private TextValue startIndex;
    private List<ContactEntry2> contributors;
    private List<Author> authors;

    /**
     * Starts the four lists empty. The TextValue fields stay null until their setters run, which
     * is what the getters' null checks rely on.
     */
    public Feed() {
        links = new ArrayList<Link>();
        categories = new ArrayList<Category>();
        authors = new ArrayList<Author>();
        contributors = new ArrayList<ContactEntry2>();
    }

    /**
     * Text that TextUtils2.isEmpty reports as empty is skipped, leaving any earlier subtitle in
     * place; Author's setters follow the same rule.
     */
    public void setSubtitle(final String text) {
        if (!TextUtils2.isEmpty(text)) {
            subtitle = new TextValue(text);
        }
    }

    public List<ContactEntry2> getContributors() {
        return contributors;
    }

    public void addContributor(ContactEntry2 contributor) {
        this.contributors.add(contributor);
    }

    /**
     * Returns null when no id was set.
     */
    public String getFeedId() {
        return feedId == null ? null : feedId.getValue();
    }

    /**
     * Unlike setSubtitle, wraps the argument without an emptiness check.
     */
    public void setFeedId(String aFeedId) {
        feedId = new TextValue(aFeedId);
    }

    public void setEtag(String aEtag) {
        etag = aEtag;
    }

    public void addLink(Link aLink) {
        links.add(aLink);
    }

    public void addCategory(Category aCategory) {
        categories.add(aCategory);
    }

    /**
     * Example: after setTotalResults(25) the field holds the text 25, and this returns what
     * getIntValue reads from it; before any set it returns 0.
     */
    public int getTotalResults() {
        return totalResults == null ? 0 : totalResults.getIntValue();
    }

    public void setTotalResults(final int number) {
        totalResults = new TextValue(String.valueOf(number));
    }

    public void setTitle(String aTitle) {
        title = new TextValue(aTitle);
    }

    public int getItemsPerPage() {
        return itemsPerPage == null ? 0 : itemsPerPage.getIntValue();
    }

    public void setItemsPerPage(final int number) {
        itemsPerPage = new TextValue(String.valueOf(number));
    }

    public int getStartIndex() {
        return startIndex == null ? 0 : startIndex.getIntValue();
    }

    public void setStartIndex(final int startIndex) {
        this.startIndex = new TextValue(String.valueOf(startIndex));
    }

    public void addAuthor(final Author author) {
        authors.add(author);
    }

    public static class Author {

        private TextValue email;
        private TextValue uri;

        private TextValue name;
        private String label;

        public void setLabel(String label) {
            this.label = label;
        }

        public void setEmail(final String email) {
            if (!TextUtils2.isEmpty(email)) {
                this.email = new TextValue(email);
            }
        }

        public void setName(final String name) {
            if (!TextUtils2.isEmpty(name)) {
                this.name = new TextValue(name);
            }
        }

        public void setUri(final String uri) {
            if (!TextUtils2.isEmpty(uri)) {
                this.uri = new TextValue(uri);
            }
        }

        /**
         * Prints only email and name, each through the TextValue's own toString or as null when
         * unset; uri and label are left out.
         */
        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("Author : ").append("\n");
            builder.append("  email = ").append(email).append("\n");
            builder.append("  name = ").append(name).append("\n");

            return builder.toString();
        }
    }

    public static class Category {

        private String scheme;
        private String term;
        private String type;
        private String label;

        public void setLabel(String label) {
            this.label = label;
        }

        public void setType(String aType) {
            type = aType;
        }

        public void setScheme(String aScheme) {
            scheme = aScheme;
        }

        public void setTerm(String aTerm) {
            term = aTerm;
        }

        /**
         * Lists scheme and term only; type and label are not printed.
         */
        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("Category : ").append("\n");
            builder.append("  scheme = ").append(scheme).append("\n");
            builder.append("  term = ").append(term).append("\n");

            return builder.toString();
        }
    }

    public static class Link {
        /**
         * Each constant carries the exact rel string that identifies it.
         */
        public enum LinkRel {
            ALTERNATE("alternate"),
            EDIT("edit"),
            EDIT_PHOTO("http://schemas.google.com/contacts/2008/rel#edit-photo"),
            PHOTO("http://schemas.google.com/contacts/2008/rel#photo"),
            BATCH("http://schemas.google.com/g/2005#batch"),
            FEED("http://schemas.google.com/g/2005#feed"),
            POST("http://schemas.google.com/g/2005#post"),
            NEXT("next"),
            PREVIOUS("previous"),
            SELF("self"),
            OTHER("");

            private String value;

            private LinkRel(String value) {
                this.value = value;
            }

            /**
             * Does a linear scan for an exact, case-sensitive match. A null input gives null,
             * while a non-null string that matches no constant gives OTHER, so callers can tell a
             * missing rel from an unknown one.
             */
            public static LinkRel fromValue(String value) {
                if (value != null) {
                    for (LinkRel c : values()) {
                        if (c.value.equals(value)) {
                            return c;
                        }
                    }
                    return OTHER;
                } else {
                    return null;
                }
            }

            public String getValue() {
                return value;
            }
        }

        public enum LinkType {
            ATOM_XML("application/atom+xml"), IMAGE("image/*"), TEXT_HTML("text/html");

            private String value;

            private LinkType(String type) {
                this.value = type;
            }

            /**
             * Unlike LinkRel, there is no fallback constant: both null and unknown types give
             * null. Matching is exact, so a concrete type such as image/png does not map to IMAGE.
             */
            public static LinkType fromValue(String type) {
                if (type != null) {
                    for (LinkType c : values()) {
                        if (c.value.equals(type)) {
                            return c;
                        }
                    }
                }
                return null;
            }

            public String getValue() {
                return value;
            }
        }

        /**
         * Raw strings as set; the type and rel getters convert them on every call.
         */
        private String href;
        private String type;
        private String rel;
        private String title;

        public void setTitle(String title) {
            this.title = title;
        }

        public LinkType getType() {
            return LinkType.fromValue(type);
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

        public LinkRel getRel() {
            return LinkRel.fromValue(rel);
        }

        public void setRel(String rel) {
            this.rel = rel;
        }

        /**
         * Shows href and the raw type string only.
         */
        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("Link : ").append("\n");
            builder.append("  href = ").append(href).append("\n");
            builder.append("  type = ").append(type).append("\n");

            return builder.toString();
        }
    }
}
