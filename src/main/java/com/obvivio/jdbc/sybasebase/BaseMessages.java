package com.obvivio.jdbc.sybasebase;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * The driver's message texts, by id, from the messages resource.
 */
public class BaseMessages {

    private static final ResourceBundle messages = ResourceBundle.getBundle("com.obvivio.jdbc.sybasebase.messages");

    public String getMessage(int id, Object[] args, boolean ignored) {
        return MessageFormat.format(messages.getString(String.valueOf(id)), args);
    }
}
