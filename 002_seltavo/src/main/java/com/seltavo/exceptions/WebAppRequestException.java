/*
 * Unchecked, unlike the other exceptions here; carries only its constructor's message.
 */
package com.seltavo.exceptions;

public class WebAppRequestException extends RuntimeException {
    public WebAppRequestException(String message){
        super(message);
    }
}
