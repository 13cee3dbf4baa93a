/*
 * Wraps a MessageUtil.Message in the platform's business logic exception by passing on the
 * message's key and localization parameters; the one-argument form has no cause.
 */
package com.valtarex.taf.plugin.userdefinedproperties.exception;

import com.valtarex.mtp.core.model.exception.MtpBusinessLogicException;
import com.valtarex.taf.plugin.userdefinedproperties.util.MessageUtil;

public class PluginMtpBusinessLogicException extends MtpBusinessLogicException {
	private static final long serialVersionUID = 3818514699582300305L;

	public PluginMtpBusinessLogicException(final Throwable cause,
			final MessageUtil.Message message) {
		super(cause, message.getKey(), message.getLocalizationParameters());
	}

	public PluginMtpBusinessLogicException(final MessageUtil.Message message) {
		this(null, message);
	}

}
