package com.taldevia.android

import com.facebook.react.ReactActivity

/**
 * The launcher. Starting it brings up the React context, and with it the app's modules.
 */
class MainActivity : ReactActivity()
