// Stand-in for Firebase App Indexing's item builders: the document builder accepts a name, text
// and URL and builds an item; nothing is indexed here, so the values are not kept.
package com.google.firebase.appindexing.builders;

import com.google.firebase.appindexing.Indexable;

public final class Indexables {

    private Indexables() {
    }

    public static DocumentBuilder digitalDocumentBuilder() {
        return new DocumentBuilder();
    }

    public static final class DocumentBuilder {

        public DocumentBuilder setName(String name) {
            return this;
        }

        public DocumentBuilder setText(String text) {
            return this;
        }

        public DocumentBuilder setUrl(String url) {
            return this;
        }

        public Indexable build() {
            return new Indexable() {
            };
        }
    }
}
