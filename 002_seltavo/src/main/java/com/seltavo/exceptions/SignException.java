/*
 * Caught by the sign endpoint, which then answers 403 with body "no".
 */
package com.seltavo.exceptions;

public class SignException extends Throwable {
}
