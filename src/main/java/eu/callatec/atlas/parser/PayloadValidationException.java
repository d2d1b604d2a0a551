package eu.callatec.atlas.parser;

/**
 * Unchecked, so parsers can reject a payload from deep inside helper methods.
 */
public final class PayloadValidationException extends RuntimeException {
    public PayloadValidationException(String message) {
        super(message);
    }

    public PayloadValidationException(String message, Throwable cause) {
        super(message, cause);
    }
}
