/*
 * Three content kinds a caller can tell apart: pamphlet, book and news.
 */
package com.evmerix.android.models;

public enum Type {
    PAMPHLET,
    BOOK,
    NEWS
}
