// A stand-in for com.luseen.autolinklibrary (AutoLinkTextView), which no registry serves, for tests and the start.
package com.luseen.autolinklibrary

enum class AutoLinkMode { MODE_EMAIL, MODE_MENTION, MODE_URL }
