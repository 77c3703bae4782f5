/*
 * Public class with no fields, methods or behavior.
 */
package com.ralrerix.subscription.processor;

public class Processor {
}
