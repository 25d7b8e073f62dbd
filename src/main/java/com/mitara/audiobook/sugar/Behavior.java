package com.mitara.audiobook.sugar;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/***
 * This annotation is meant to mark Behavior Methods.
 * These Methods <b>MUST</b> return Void and thus have some sort of side-effect.
 */
@Retention(RetentionPolicy.SOURCE)
public @interface Behavior { }
