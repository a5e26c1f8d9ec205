// Stand-in for Firebase App Indexing's indexable item. Indexing happens in a Google service that
// is not here, so an item carries nothing.
package com.google.firebase.appindexing;

public interface Indexable {
}
