/*
 * Turns a failed auth response from the web socket into a `GamebaseException` chain for the
 * caller. `newErrorByResponse` reads the result code, message, transaction id and trace error from
 * the response. When the trace error names the gbId throw point, `makeGbIdError` and the three
 * parse helpers nest a gbId exception and a detail exception under the server exception. The
 * outermost exception carries the caller's domain and a client error code derived from the server
 * code.
 */
package com.pridalio.android.gamebase.auth;

import com.pridalio.android.gamebase.base.GamebaseError;
import com.pridalio.android.gamebase.base.GamebaseException;
import com.pridalio.android.gamebase.websocket.WebSocketResponse;

import java.util.HashMap;
import java.util.Map;

public final class AuthErrorManager
{
    public static final String ERROR_KEY_GBID = "gbId";
    public static final String ERROR_DOMAIN_GBID = "gbId";

    private class InvalidErrorFormatException extends RuntimeException
    {
    }

    private class InvalidGbIdErrorFormatException extends InvalidErrorFormatException
    {
        private InvalidGbIdErrorFormatException()
        {
            super();
        }
    }

    /**
     * Builds the result outermost first: client exception, then server exception, then any gbId
     * levels. The transaction id goes into the client exception's extras, not into its message.
     */
    public GamebaseException newErrorByResponse(String topMostDomain, String authApiId, WebSocketResponse response)
    {
        Map<String, Object> traceError = response.getTraceError();
        int serverErrorCode = response.getResultCode();
        String serverMessage = response.getResultMessage();

        String serverDomain = (String) traceError.get("productId");

        String transactionId = response.getTransactionId();

        String throwPoint = (String) traceError.get("throwPoint");

        GamebaseException serverException;
        try
        {
            // The match ignores case, so "GBID" also takes the gbId path. A missing throw point
            // gives the plain server exception.
            if (throwPoint != null && throwPoint.equalsIgnoreCase(ERROR_KEY_GBID))
            {
                serverException = makeGbIdError(serverDomain, serverErrorCode, serverMessage, traceError);
            }
            else
            {
                serverException = new GamebaseException(serverDomain, serverErrorCode, serverMessage);
            }
        }
        catch (Exception e)
        {
            // Any failure while building the gbId chain lands here, including one thrown from the
            // catch inside `makeGbIdError`. The server error is then kept without gbId detail.
            serverException = new GamebaseException(serverDomain, serverErrorCode, serverMessage);
        }

        Map<String, Object> extras = new HashMap<>();
        extras.put("transactionId", transactionId);

        // The client code depends on both the server code and `authApiId`, so the same server code
        // can map to different client codes for different auth calls.
        int clientErrorCode = GamebaseError.newClientErrorCode(serverErrorCode, authApiId);
        String clientMessage = GamebaseError.newErrorMessage(clientErrorCode);

        GamebaseException clientException = new GamebaseException(topMostDomain, clientErrorCode, clientMessage, serverException);
        clientException.putExtras(extras);

        return clientException;
    }

    /**
     * Returns server → gbId → detail when the trace message parses. Otherwise it returns server →
     * gbId, with the whole message.
     */
    private GamebaseException makeGbIdError(String serverDomain, int serverErrorCode, String serverMessage, Map<String, Object> traceError)
    {
        String gbIdDomain = ERROR_DOMAIN_GBID;

        GamebaseException gbIdDetailException;
        GamebaseException gbIdException;
        GamebaseException serverException;

        try
        {
            String throwResultMessage = (String) traceError.get("resultMessage");
            // This unboxing cast throws if "resultCode" is absent or not an Integer. That sends
            // control to the catch below.
            int gbIdErrorCode = (int) traceError.get("resultCode");

            String gbIdMessage = parseGbIdErrorMessage(throwResultMessage);

            String gbIdDetailDomain = parseGbIdDetailErrorDomain(throwResultMessage);
            String gbIdDetailMessage = parseGbIdDetailErrorMessage(throwResultMessage);
            int gbIdDetailErrorCode = -1;
            // The message format carries no detail code, so -1 fills that slot.
            gbIdDetailException = new GamebaseException(gbIdDetailDomain, gbIdDetailErrorCode, gbIdDetailMessage, new Throwable());

            gbIdException = new GamebaseException(gbIdDomain, gbIdErrorCode, gbIdMessage, gbIdDetailException);

            serverException = new GamebaseException(serverDomain, serverErrorCode, serverMessage, gbIdException);
        }
        catch (Exception e)
        {
            // Message not in the "message :: domain = detail" form; keep it whole
            String throwResultMessage = (String)traceError.get("resultMessage");
            // If this cast throws too, nothing here catches it. The caller's catch then builds a
            // plain server exception.
            int gbIdErrorCode = (int)traceError.get("resultCode");

            gbIdException = new GamebaseException(gbIdDomain, gbIdErrorCode, throwResultMessage);
            serverException = new GamebaseException(serverDomain, serverErrorCode, serverMessage, gbIdException);
        }

        return serverException;
    }

    private String parseGbIdErrorMessage(String throwResultMessage) throws InvalidGbIdErrorFormatException
    {
        // With limit 2, only the first "::" splits. For "Invalid token :: auth = expired", this
        // returns "Invalid token". A message with no "::" throws.
        String[] doubleColonArr = throwResultMessage.split("::", 2);
        if (doubleColonArr != null && doubleColonArr.length < 2)
        {
            throw new InvalidGbIdErrorFormatException();
        }

        return doubleColonArr[0].trim();
    }

    private String parseGbIdDetailErrorDomain(String throwResultMessage)
    {
        String[] doubleColonArr = throwResultMessage.split("::", 2);
        if (doubleColonArr != null && doubleColonArr.length < 2)
        {
            throw new InvalidGbIdErrorFormatException();
        }

        // Only the first "=" after the "::" splits, so any later "=" stays in the detail message.
        // In the example above, the domain is "auth".
        String[] equalArr = doubleColonArr[1].split("=", 2);
        if (equalArr != null && equalArr.length < 2)
        {
            throw new InvalidGbIdErrorFormatException();
        }

        return equalArr[0].trim();
    }

    private String parseGbIdDetailErrorMessage(String throwResultMessage)
    {
        String[] doubleColonArr = throwResultMessage.split("::", 2);
        if (doubleColonArr != null && doubleColonArr.length < 2)
        {
            throw new InvalidGbIdErrorFormatException();
        }

        String[] equalArr = doubleColonArr[1].split("=", 2);
        if (equalArr != null && equalArr.length < 2)
        {
            throw new InvalidGbIdErrorFormatException();
        }

        // This returns "expired" for the example. Later "::" or "=" characters are kept as part of
        // it.
        return equalArr[1].trim();
    }

}
