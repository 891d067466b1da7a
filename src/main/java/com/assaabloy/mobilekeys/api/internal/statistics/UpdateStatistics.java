package com.assaabloy.mobilekeys.api.internal.statistics;

/** A server command that updates a key was run on the secure element. */
public final class UpdateStatistics implements StatisticEvent {
}
