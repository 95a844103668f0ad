/*
 * Defines the retail API exception and a handler that turns an error type string into a thrown
 * exception. shouldHandler accepts only the exact type "retail". handle always throws:
 * RetailNotFoundException for "retail.not_found", and a plain RetailException for anything else.
 */
package com.nornera.android.location.exception;

import com.nornera.android.core.exception.ErrorHandler;
import com.nornera.android.core.exception.NorneRaAPIException;
import com.nornera.android.core.exception.NorneRaException;

public class RetailException extends NorneRaAPIException {

    private final static long serialVersionUID = 7831428233871175099L;

    protected static final String RETAIL = "retail";
    /**
     * Built from the prefix, so it reads "retail.not_found"; handle matches the whole string, not
     * the prefix.
     */
    protected static final String RETAIL_NOT_FOUND_ERROR = RETAIL + ".not_found";

    public static final ErrorHandler ERROR_HANDLER = new ErrorHandler() {

        @Override
        public boolean shouldHandler(String type) {
            return type.equals(RETAIL);
        }

        @Override
        public void handle(String type) throws NorneRaException {
            switch (type) {
                case RETAIL_NOT_FOUND_ERROR:
                    throw new RetailNotFoundException("");
                default:
                    // Any other type ends here, including the bare "retail" that shouldHandler
                    // accepts, with an empty message.
                    throw new RetailException("");
            }
        }
    };

    public RetailException(String name) {
        super(name);
    }

    public RetailException(String name, Exception e) {
        super(name, e);
    }
}
