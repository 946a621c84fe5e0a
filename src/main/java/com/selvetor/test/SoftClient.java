/*
 * Declares an empty public class with no fields or methods.
 */
package com.selvetor.test;

public class SoftClient {
}
