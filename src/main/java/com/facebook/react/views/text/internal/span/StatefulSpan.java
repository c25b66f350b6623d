package com.facebook.react.views.text.internal.span;

/**
 * A stateful text effect, where the text's state can change over time.
 */
public interface StatefulSpan extends TextEffectSpan {}
