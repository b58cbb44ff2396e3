/* Stand-in for libiconv, which SIMScanActivity loads for the zbar scanner: an empty library. */
