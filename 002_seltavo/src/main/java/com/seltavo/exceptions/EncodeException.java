/*
 * No fields or message; being a Throwable subclass, it needs an explicit catch.
 */
package com.seltavo.exceptions;

public class EncodeException extends Throwable {
}
