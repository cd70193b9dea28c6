/* Stand-in for the e-card SDK's native library nllvm1654502881: empty, so that System.loadLibrary finds it. */
