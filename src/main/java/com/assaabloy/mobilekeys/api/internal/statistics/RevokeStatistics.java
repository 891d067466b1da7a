package com.assaabloy.mobilekeys.api.internal.statistics;

/** A server command that revokes a key was run on the secure element. */
public final class RevokeStatistics implements StatisticEvent {
}
