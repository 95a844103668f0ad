/*
 * Defines the retail map API exception and a handler that turns an error type string into a thrown
 * exception. shouldHandler accepts only the exact type "retail_map". handle always throws: a
 * not-found exception for "retail_map.not_found", an image-not-found exception for
 * "retail_map.vector_image_not_found", and a plain RetailMapException otherwise.
 */
package com.nornera.android.location.exception;

import com.nornera.android.core.exception.ErrorHandler;
import com.nornera.android.core.exception.NorneRaAPIException;
import com.nornera.android.core.exception.NorneRaException;

public class RetailMapException extends NorneRaAPIException {

    private final static long serialVersionUID = 7831428233871175099L;

    protected static final String RETAIL_MAP = "retail_map";
    protected static final String RETAIL_MAP_NOT_FOUND_ERROR = RETAIL_MAP + ".not_found";
    /**
     * The value reads "retail_map.vector_image_not_found", which handle maps to
     * RetailMapImageNotFoundException.
     */
    protected static final String RETAIL_MAP_VECTOR_IMAGE_FOUND_ERROR = RETAIL_MAP + ".vector_image_not_found";

    public static final ErrorHandler ERROR_HANDLER = new ErrorHandler() {

        @Override
        public boolean shouldHandler(String type) {
            return type.equals(RETAIL_MAP);
        }

        @Override
        public void handle(String type) throws NorneRaException {
            switch (type) {
                case RETAIL_MAP_NOT_FOUND_ERROR:
                    throw new RetailMapNotFoundException("Retail map not found");
                case RETAIL_MAP_VECTOR_IMAGE_FOUND_ERROR:
                    throw new RetailMapImageNotFoundException("RetailMap image not found");
                default:
                    // Any other type ends here, including the bare "retail_map" that shouldHandler
                    // accepts, with an empty message.
                    throw new RetailMapException("");
            }
        }
    };

    public RetailMapException(String name) {
        super(name);
    }

    public RetailMapException(String name, Exception e) {
        super(name, e);
    }
}
