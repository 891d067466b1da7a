package com.assaabloy.mobilekeys.api.analytics

/** Where an analytics event comes from (the first commit reads nothing of it). */
interface EventContext
