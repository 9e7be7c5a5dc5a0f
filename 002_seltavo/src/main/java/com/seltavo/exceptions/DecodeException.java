/*
 * Carries no message; extends Throwable directly, so catch (Exception) misses it.
 */
package com.seltavo.exceptions;

public class DecodeException extends Throwable {
}
