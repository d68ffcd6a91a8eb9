/* Stand-in for the native library libMibevoMobileApp.so that ApplicationJni loads. */
