/*
 * Caught by the verify endpoint, which then answers 403 with body "no".
 */
package com.seltavo.exceptions;

public class VerifySignException extends Throwable {
}
