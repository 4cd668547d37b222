package com.galnovo.dynamic_dispatch;

/**
 * Callback invoked when a result response is available.
 */

interface OnResponse {
    /**
     * MessageChatFragment implements this by reloading its messages.
     */
    void onResultResponse();
}
