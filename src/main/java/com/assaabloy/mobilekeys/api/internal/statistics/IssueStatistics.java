package com.assaabloy.mobilekeys.api.internal.statistics;

/** A server command that issues a key was run on the secure element. */
public final class IssueStatistics implements StatisticEvent {
}
