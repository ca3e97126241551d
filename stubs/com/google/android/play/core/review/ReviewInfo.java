/*
 * Stand-in for Play Core's review info (see ReviewManager): the handle a granted request gives.
 */
package com.google.android.play.core.review;

public class ReviewInfo {
}
