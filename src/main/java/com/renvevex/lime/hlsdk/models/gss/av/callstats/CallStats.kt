package com.renvevex.lime.hlsdk.models.gss.av.callstats

/** The debug stats of one stream, as the call screen lists them. */
typealias CallStats = StatsSummary
