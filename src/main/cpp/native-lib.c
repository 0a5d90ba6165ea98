/*
 * The plug-in's native library. WebView loads it when its class is loaded; no Java method is
 * native, so it holds no functions.
 */
