/*
 * Empty class with no fields, methods or behavior.
 */
package com.drarera.cuckoo.utils;

public class Placeholder {
}
