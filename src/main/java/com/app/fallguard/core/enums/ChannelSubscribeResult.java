/*
 * Three outcome values for a channel subscribe attempt, carrying no data.
 */
package com.app.fallguard.core.enums;

public enum ChannelSubscribeResult {
    Success, RequestSent, Error
}
