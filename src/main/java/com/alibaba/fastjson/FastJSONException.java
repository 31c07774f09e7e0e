/*
 * Unchecked exception type for the JSON library, with constructors taking no message, a message,
 * or a message and a cause.
 */
package com.alibaba.fastjson;

public class FastJSONException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public FastJSONException() {
    }

    public FastJSONException(String message) {
        super(message);
    }

    public FastJSONException(String message, Throwable cause) {
        super(message, cause);
    }

}
