// Stand-in for the Play Services Api: a name for what a GoogleApiClient is built with.
package com.google.android.gms.common.api;

public final class Api {
}
