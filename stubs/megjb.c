/* Stand-in for libmegjb, the operator billing SDK's native library: empty, so that System.loadLibrary("megjb") has a library to load. */
