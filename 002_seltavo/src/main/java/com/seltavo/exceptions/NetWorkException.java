/*
 * Empty Throwable subclass; catch (Exception) blocks do not intercept it.
 */
package com.seltavo.exceptions;

public class NetWorkException extends Throwable {
}
