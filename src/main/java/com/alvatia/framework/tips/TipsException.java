/*
 * Checked base exception for the tips package, carrying a message and an optional cause.
 */
package com.alvatia.framework.tips;

public class TipsException extends Exception
{
    public TipsException(String detailMessage)
    {
        super(detailMessage);
    }

    public TipsException(String detailMessage, Throwable throwable)
    {
        super(detailMessage, throwable);
    }
}
