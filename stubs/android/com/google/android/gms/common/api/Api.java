// Stand-in for a Play services API handle that is added to a GoogleApiClient; O is the type of
// the options it takes.
package com.google.android.gms.common.api;

public final class Api<O> {
}
