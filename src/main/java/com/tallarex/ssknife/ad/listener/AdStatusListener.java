/*
 * Callback through which an ad reports a numeric status and whether its view is showing.
 */
package com.tallarex.ssknife.ad.listener;

public interface AdStatusListener {
    void onAdStatusChanged(int status, Boolean show);
}
