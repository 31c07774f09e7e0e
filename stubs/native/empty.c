/* Stand-in source for the prebuilt native libraries (hcu3dplugin, pjsua) that the code loads: built empty so System.loadLibrary succeeds. */
