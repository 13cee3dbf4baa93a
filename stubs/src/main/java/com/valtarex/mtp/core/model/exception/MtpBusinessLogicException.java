package com.valtarex.mtp.core.model.exception;

/**
 * Stand-in for the platform's API, which can't be had outside the platform: it hands this to the
 * plug-in at run time.
 */
public class MtpBusinessLogicException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    private final Object[] localizationParameters;

    /** The key is the exception's message. */
    public MtpBusinessLogicException(Throwable cause, String key, Object[] localizationParameters) {
        super(key, cause);
        this.localizationParameters = localizationParameters;
    }

    public Object[] getLocalizationParameters() {
        return localizationParameters;
    }
}
